/*
 * Small pieces of the chats screen, plus the three update dialogs: the offer, the download
 * progress and the finished download. ChatWithPreviewRow reuses ChatsItemContent by wrapping one
 * chat in a one-element list and calling it for index 0. The dialogs report every choice through
 * their callbacks and keep no state of their own.
 */
package ru.solsato.graphit.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import ru.solsato.graphit.ChatWithPreview
import ru.solsato.graphit.ChatsViewModel
import ru.solsato.graphit.UpdateInfo
import ru.solsato.graphit.UpdateManager

/**
 * These texts come from ChatsScreenSingletons and are not built here.
 */
@Composable
internal fun ChatsTitle() = ChatsScreenSingletons.chatsTitle()

@Composable
internal fun DeleteDialogTitle() = ChatsScreenSingletons.deleteChatTitle()

@Composable
internal fun RowScope.DeleteDialogDismissText() = ChatsScreenSingletons.cancelText(this)

/** One chat row: ChatsItemContent draws the single item. */
@Composable
internal fun LazyItemScope.ChatWithPreviewRow(
    chatWithPreview: ChatWithPreview,
    viewModel: ChatsViewModel,
    onChatClick: (String, String) -> Unit
) = ChatsItemContent(listOf(chatWithPreview), viewModel, onChatClick)(this, 0)

/**
 * Background shared by all three update dialogs.
 */
private val dialogColor = Color(0xFF1C1C1E)

/** A mandatory update can't be dismissed, skipped or put off. */
@Composable
fun UpdateAvailableDialog(info: UpdateInfo, onDownload: () -> Unit, onSkip: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside or pressing back calls onDismiss only when the update is optional.
    AlertDialog(
        onDismissRequest = { if (!info.mandatory) onDismiss() },
        title = { Text("Доступна версия ${info.latestVersion}", color = Color.White) },
        text = {
            Column {
                // warningText heads the dialog body only for a mandatory update.
                if (info.mandatory) warningText()
                Text(info.releaseNotes, color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
                // The size comes in as fileSize and is shown as formatted by
                // UpdateManager.formatFileSize.
                Text("Размер: ${UpdateManager.formatFileSize(info.fileSize)}", color = Color(0xFF8E8E93), fontSize = 13.sp)
            }
        },
        confirmButton = { Button(onClick = onDownload, content = if (info.mandatory) mandatoryUpdateText else updateNowButton) },
        dismissButton = if (info.mandatory) null else {
            {
                // Skip and Later are separate callbacks, onSkip and onDismiss. The caller decides
                // how they differ.
                Row {
                    TextButton(onClick = onSkip, content = skipButton)
                    TextButton(onClick = onDismiss, content = laterButton)
                }
            }
        },
        containerColor = dialogColor
    )
}

@Composable
fun DownloadProgressDialog(percent: Int, onCancel: () -> Unit) {
    // onDismissRequest is empty, so outside taps and back leave the dialog open. Only the cancel
    // button reports, through onCancel.
    AlertDialog(
        onDismissRequest = {},
        title = downloadingTitle,
        text = {
            Column {
                // percent is read as 0 to 100. For example, 65 fills 0.65 of the bar.
                LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
                Text("$percent%", color = Color.White, fontSize = 14.sp)
            }
        },
        confirmButton = { TextButton(onClick = onCancel, content = cancelDownloadButton) },
        containerColor = dialogColor
    )
}

@Composable
fun UpdateCompleteDialog(onInstall: () -> Unit, onDismiss: () -> Unit) {
    // Unlike the progress dialog, this one closes on an outside tap or back. Both of those call
    // onDismiss, the same callback as the Later button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = downloadCompleteText,
        text = readyToInstallText,
        confirmButton = { Button(onClick = onInstall, content = installButton) },
        dismissButton = { TextButton(onClick = onDismiss, content = laterDimmedButton) },
        containerColor = dialogColor
    )
}
