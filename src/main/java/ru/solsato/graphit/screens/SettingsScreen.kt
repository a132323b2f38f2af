package ru.solsato.graphit.screens

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import ru.solsato.graphit.SettingsViewModel

// Placeholder declaration: the settings issue writes the screen.
@Composable
fun SettingsScreen(
    navController: NavController,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    onNavigateToSupportChat: (userId: String, userName: String) -> Unit,
    settingsViewModel: SettingsViewModel
) {
}
