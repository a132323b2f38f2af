package ru.solsato.graphit.screens

import android.net.Uri
import androidx.compose.runtime.Composable

// Placeholder declaration: the profile issue writes the screen. (Not named ProfileScreen.kt: the
// class the Compose compiler would make for that file is written by hand already.)
@Composable
fun ProfileScreen(
    userId: String,
    userName: String,
    avatarUrl: String,
    isContact: Boolean,
    customName: String?,
    onBack: () -> Unit,
    onCreateContact: (String) -> Unit,
    onDeleteContact: () -> Unit,
    onRenameContact: (String) -> Unit,
    onStartChat: () -> Unit,
    onShare: (() -> Unit)?,
    onAvatarChange: (Uri) -> Unit
) {
}
