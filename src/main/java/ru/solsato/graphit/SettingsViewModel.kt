/*
 * Exposes the settings screen state as a StateFlow and handles the screen's actions. On creation
 * it launches a coroutine that replaces the initial SettingsUiState with one carrying
 * CryptoManager's stored biometric flag. Logout runs in viewModelScope and calls
 * ApiService.logout, then clears the in-memory key, and only then invokes the navigation callback.
 */
package ru.solsato.graphit

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(private val context: Context) : ViewModel() {

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        loadSettings()
    }

    private fun loadSettings() {
        viewModelScope.launch {
            // update applies the copy atomically, so a concurrent change to other fields is not
            // lost.
            _uiState.update { currentState ->
                currentState.copy(
                    isBiometricEnabled = CryptoManager.isBiometricEnabled(context),
                    isDarkTheme = true,
                    notificationsEnabled = true
                )
            }
        }
    }

    fun onEditProfile() {
    }

    fun onPrivacyClick() {
    }

    fun onNotificationsClick() {
    }

    fun onThemeClick() {
    }

    fun onDataStorageClick() {
    }

    fun onPrivacyPolicyClick() {
        openUrl("https://your-site.com/privacy")
    }

    fun onTermsClick() {
        openUrl("https://your-site.com/terms")
    }

    fun onVersionClick() {
    }

    fun onLogout(onNavigateToLogin: () -> Unit) {
        viewModelScope.launch {
            ApiService.logout(context)
            // Because this runs after logout returns, the key stays set until that call finishes.
            SessionManager.clearSession()
            onNavigateToLogin()
        }
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }
}
