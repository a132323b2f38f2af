/*
 * Shows one user's profile and offers different actions depending on whether that user is the
 * signed-in one. If so, it offers an avatar change; otherwise it shows contact status and contact
 * actions. The screen owns no data and reports every change through its callbacks. Its only local
 * state records which name dialog, if any, is open. That state chooses between adding and renaming
 * a contact, and the name typed into ContactNameDialog is routed to onCreateContact or
 * onRenameContact accordingly.
 */
package ru.solsato.graphit.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.solsato.graphit.ApiService
import ru.solsato.graphit.profileDisplayName
import ru.solsato.graphit.profileNickname
import ru.solsato.graphit.ui.theme.graphBackChats
import ru.solsato.graphit.ui.theme.graphBlue
import ru.solsato.graphit.ui.theme.graphGrayHeader
import ru.solsato.graphit.ui.theme.graphGrayMessageItem
import ru.solsato.graphit.screens.ProfileScreenSingletons as Parts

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
    // Chooses between the own-profile layout and the other-user layout. If currentUserId is null,
    // isMe is false for any userId.
    val isMe = userId == ApiService.currentUserId
    val displayName = profileDisplayName(customName, userName)
    // null: no dialog; true: adding a contact; false: renaming it.
    var nameDialogAdds by remember { mutableStateOf<Boolean?>(null) }
    // GetContent returns null when the picker is closed without a choice, so onAvatarChange only
    // ever receives a real Uri.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(onAvatarChange)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(graphBackChats),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The share action appears only when a non-null onShare is passed, and the title slot
        // stays empty.
        CenterAlignedTopAppBar(
            title = Parts.emptyTitle,
            navigationIcon = { IconButton(onClick = onBack, content = Parts.backIcon) },
            actions = { onShare?.let { IconButton(onClick = it, content = Parts.shareIcon) } },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = graphGrayHeader)
        )
        Spacer(modifier = Modifier.height(24.dp))
        RoundAvatar(url = avatarUrl, name = displayName, size = 100)
        if (isMe) {
            // Offered only on the user's own profile, and the picker accepts only image MIME
            // types.
            TextButton(onClick = { picker.launch("image/*") }, content = SettingsScreenSingletons.changePhotoContent)
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(text = displayName, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Medium)
        // The nickname line reads profileNickname.value rather than any parameter of this
        // function.
        Text(text = profileNickname.value, color = Color(0xFF8E8E93), fontSize = 15.sp)
        if (!isMe) {
            // Contact status and all contact buttons are shown only for other users.
            Text(
                text = if (isContact) "В контактах" else "Не в контактах",
                color = if (isContact) graphBlue else Color(0xFF8E8E93),
                fontSize = 13.sp
            )
            Spacer(modifier = Modifier.height(24.dp))
            Button(
                onClick = onStartChat,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = graphBlue),
                content = Parts.writeMessageContent
            )
            Spacer(modifier = Modifier.height(12.dp))
            val grey = ButtonDefaults.buttonColors(containerColor = graphGrayMessageItem, contentColor = Color.White)
            // A contact gets rename and delete, and anyone else gets a single add button. Rename
            // and add do not call back at once but open the name dialog, with false or true
            // marking which mode it is in.
            if (isContact) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = { nameDialogAdds = false }, colors = grey, content = Parts.renameContactContent)
                    Button(onClick = onDeleteContact, colors = grey, content = Parts.removeContactContent)
                }
            } else {
                Button(onClick = { nameDialogAdds = true }, colors = grey, content = Parts.addContactContent)
            }
        }
    }

    // The dialog is composed only while the state is non-null. Adding starts from an empty field
    // and renaming from the current displayName, and the same flag picks the callback.
    // ContactNameDialog calls onDismiss after onSave, so saving also resets the state to null and
    // closes the dialog.
    nameDialogAdds?.let { adds ->
        ContactNameDialog(
            initialName = if (adds) "" else displayName,
            onSave = { name -> if (adds) onCreateContact(name) else onRenameContact(name) },
            onDismiss = { nameDialogAdds = null }
        )
    }
}

/** Asks for a contact's name; a blank name cannot be saved. [onSave] gets it trimmed, then the dialog closes. */
@Composable
internal fun ContactNameDialog(initialName: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // Seeded from initialName only on first composition. The dialog leaves composition whenever it
    // closes, so each opening starts from the initialName current at that time.
    var name by remember { mutableStateOf(initialName) }
    // Save stays disabled while the text is blank, so a name of only spaces cannot be saved, and "
    // Bob " reaches onSave as "Bob".
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = Parts.contactNameLabel,
                placeholder = Parts.contactNamePlaceholder,
                singleLine = true
            )
        },
        confirmButton = {
            Button(
                onClick = { onSave(name.trim()); onDismiss() },
                enabled = name.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = graphBlue),
                content = Parts.saveText
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Parts.cancelText) },
        containerColor = Color(0xFF1C1C1E)
    )
}
