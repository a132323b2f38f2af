package ru.solsato.graphit.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.solsato.graphit.ChatWithPreview
import ru.solsato.graphit.ChatsViewModel
import ru.solsato.graphit.UpdateInfo

@Composable
internal fun ChatsTitle() = ChatsScreenSingletons.lambda1578014218()

@Composable
internal fun DeleteDialogTitle() = ChatsScreenSingletons.lambda70104578()

@Composable
internal fun RowScope.DeleteDialogDismissText() = ChatsScreenSingletons.lambda183559613(this)

/** One chat row: ChatsItemContent draws the single item. */
@Composable
internal fun LazyItemScope.ChatWithPreviewRow(
    chatWithPreview: ChatWithPreview,
    viewModel: ChatsViewModel,
    onChatClick: (String, String) -> Unit
) = ChatsItemContent(listOf(chatWithPreview), viewModel, onChatClick)(this, 0)

// Placeholder declarations: the updates issue writes the dialogs.
@Composable
fun UpdateAvailableDialog(info: UpdateInfo, onDownload: () -> Unit, onSkip: () -> Unit, onDismiss: () -> Unit) {
}

@Composable
fun DownloadProgressDialog(percent: Int, onCancel: () -> Unit) {
}

@Composable
fun UpdateCompleteDialog(onInstall: () -> Unit, onDismiss: () -> Unit) {
}
