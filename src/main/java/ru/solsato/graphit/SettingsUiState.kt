/*
 * Immutable settings screen values; changes produce new instances through copy.
 */
package ru.solsato.graphit

data class SettingsUiState(
    val appVersion: String = "8.3.0",
    val isBiometricEnabled: Boolean = false,
    val isDarkTheme: Boolean = true,
    val notificationsEnabled: Boolean = true
)
