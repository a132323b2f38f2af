package ru.solsato.graphit.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality compares onClick by reference, so equal-looking items can differ.
 */
data class SettingsItem(
    val icon: ImageVector,  // Android иконка
    val title: String,      // Текст "Профиль"
    val onClick: () -> Unit // Что делать по нажатию
)
