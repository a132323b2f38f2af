/*
 * Shows the signed-in user's header and a list of settings entries, and manages the user's avatar.
 * Name and nickname are read from ApiService's saved data. avatarUrl and the view model's uiState
 * are collected as state, so the screen recomposes when either changes. Avatar upload and deletion
 * go through one remembered ApiService and share one error handler that logs and shows a toast.
 * Most entries forward to SettingsViewModel handlers. The support entry and the profile header
 * navigate instead, and logout is handed to the caller.
 */
package ru.solsato.graphit.screens

import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import ru.solsato.graphit.ApiService
import ru.solsato.graphit.SettingsViewModel
import ru.solsato.graphit.navigation.Route
import ru.solsato.graphit.ui.theme.graphBackChats
import ru.solsato.graphit.ui.theme.graphGrayMessageItem
import ru.solsato.graphit.screens.SettingsScreenSingletons as Parts

/** onBack is not used: on a main tab GraphitApp's own Back handling applies. */
@Composable
fun SettingsScreen(
    navController: NavController,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    onNavigateToSupportChat: (userId: String, userName: String) -> Unit,
    settingsViewModel: SettingsViewModel
) {
    val context = LocalContext.current
    // Collected so that changes such as the app version recompose the screen and rebuild the list.
    val uiState by settingsViewModel.uiState.collectAsState()
    // Drives both the header avatar and whether the delete-photo button appears.
    val avatarUrl by ApiService.avatarUrl.collectAsState()
    // Read again on each recomposition, and an empty string when nothing is saved.
    val nickname = ApiService.getSavedNickname() ?: ""
    // Controls the confirmation dialog, the only path that calls deleteAvatar.
    var showDeleteAvatarDialog by remember { mutableStateOf(false) }
    // Remembered so that recompositions reuse one instance for both upload and delete.
    val apiService = remember { ApiService(context) }
    // Shared by upload and delete; it logs the error and shows it as a short toast.
    val onError = { error: String ->
        Log.e("Settings", "❌ Avatar change failed: $error")
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
    }
    // The new URL reaches ApiService.avatarUrl, which this header and the bottom bar show.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { apiService.uploadAvatar(it, onSuccess = { url -> Log.d("Settings", "✅ Avatar uploaded: $url") }, onError = onError) }
    }
    // Rebuilt on each recomposition in display order. Support is the only entry that navigates
    // directly, passing an empty user id and a fixed name. The version title embeds
    // uiState.appVersion.
    val items = listOf(
        SettingsItem(Icons.Default.Person, "Редактировать профиль", settingsViewModel::onEditProfile),
        SettingsItem(Icons.Default.Lock, "Конфиденциальность", settingsViewModel::onPrivacyClick),
        SettingsItem(Icons.Default.Notifications, "Уведомления", settingsViewModel::onNotificationsClick),
        SettingsItem(Icons.Default.Palette, "Тема", settingsViewModel::onThemeClick),
        SettingsItem(Icons.Default.Storage, "Данные и память", settingsViewModel::onDataStorageClick),
        SettingsItem(Icons.AutoMirrored.Filled.HelpOutline, "Поддержка") { onNavigateToSupportChat("", "Поддержка") },
        SettingsItem(Icons.Default.Policy, "Политика конфиденциальности", settingsViewModel::onPrivacyPolicyClick),
        SettingsItem(Icons.Default.Description, "Условия использования", settingsViewModel::onTermsClick),
        SettingsItem(Icons.Default.Info, "Версия ${uiState.appVersion}", settingsViewModel::onVersionClick)
    )

    Column(
        modifier = Modifier.fillMaxSize().background(graphBackChats).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Шапка профиля: нажатие открывает свой профиль
        Spacer(modifier = Modifier.height(32.dp))
        // One clickable modifier is shared by the avatar, first name and nickname, so tapping any
        // of them opens the user's own profile. Nothing happens when currentUserId is null.
        val openOwnProfile = Modifier.clickable {
            ApiService.currentUserId?.let { navController.navigate(Route.Profile.withArgs(it, nickname)) }
        }
        // The avatar gets the nickname without a leading "@": "@anna" becomes "anna", and a
        // nickname without the prefix passes unchanged.
        RoundAvatar(url = avatarUrl, name = nickname.removePrefix("@"), size = 90, modifier = openOwnProfile)
        Spacer(modifier = Modifier.height(8.dp))
        // Empty when no first name is saved.
        Text(text = ApiService.getSavedFirstName() ?: "", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Medium, modifier = openOwnProfile)
        Text(text = nickname, color = Color(0xFF8E8E93), fontSize = 15.sp, modifier = openOwnProfile)
        Row {
            // Always shown; the picker accepts only image MIME types, and a cancelled pick uploads
            // nothing.
            TextButton(onClick = { picker.launch("image/*") }, content = Parts.changePhotoContent)
            // Delete is offered only while an avatar URL exists.
            if (avatarUrl != null) {
                TextButton(onClick = { showDeleteAvatarDialog = true }, content = Parts.deletePhotoContent)
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Each row spans the full width and runs its item's handler. clickable comes before
        // padding, so the touch area includes the padding.
        items.forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = item.onClick)
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No content description, since the title beside the icon names the row.
                Icon(item.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color(0xFF8E8E93))
                Spacer(modifier = Modifier.width(16.dp))
                Text(text = item.title, color = Color.White, fontSize = 16.sp)
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Logout is passed straight to the caller, and this screen clears nothing itself.
        TextButton(onClick = onLogout, content = Parts.logoutContent)
        Spacer(modifier = Modifier.height(16.dp))
    }

    // The dialog closes before deleteAvatar is called, so it does not wait for the request.
    // Success is only logged, and a failure reaches onError.
    if (showDeleteAvatarDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteAvatarDialog = false },
            title = Parts.deleteAvatarTitle,
            text = Parts.deleteAvatarMessage,
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteAvatarDialog = false
                        apiService.deleteAvatar(onSuccess = { Log.d("Settings", "✅ Avatar deleted") }, onError = onError)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF5350)),
                    content = Parts.deleteConfirmContent
                )
            },
            dismissButton = { TextButton(onClick = { showDeleteAvatarDialog = false }, content = Parts.cancelContent) },
            containerColor = graphGrayMessageItem
        )
    }
}
