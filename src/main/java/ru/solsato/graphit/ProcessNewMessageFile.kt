/*
 * Handles a file message: loads its info within five seconds, saves it locally, then updates the
 * matching chat's preview in chatsList and publishes a copy to the UI state. Null info changes
 * nothing, and failures are only logged.
 */
package ru.solsato.graphit

import android.util.Log
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout
import ru.solsato.graphit.screens.DisplayMessage

internal suspend fun ChatsViewModel.processNewMessageFile(message: WsMessage.NewMessageV2) {
    try {
        val fileInfo = withTimeout(5000) { loadFile(message) }
        if (fileInfo != null) {
            // Keeps the stored read flag when the message was already saved, so a repeated
            // delivery does not mark it unread again.
            val displayMessage = DisplayMessage(
                id = message.messageId,
                sender_id = message.senderId,
                receiver_id = message.receiverId,
                text = "📎 ${fileInfo.file_name}",
                timestamp = message.timestamp,
                is_read = MessageStorage.getMessageById(context, message.messageId)?.is_read ?: false,
                fileInfo = fileInfo
            )

            MessageStorage.saveMyMessage(context, displayMessage)

            // An own message belongs to the chat with its receiver.
            val chatUserId = if (message.senderId == myUserId) message.receiverId else message.senderId
            // A chat missing from the list is left alone; no entry is added.
            val chatIndex = chatsList.indexOfFirst { it.chat.user_id == chatUserId }
            if (chatIndex != -1) {
                val prefix = if (message.senderId == myUserId) "Вы: " else ""
                val previewText = "📎 ${fileInfo.file_name}"
                // The own-message prefix counts toward the 50-character cap, while the chat's
                // last_message keeps the unprefixed text.
                val prefixedPreview = "$prefix$previewText".take(50)
                val updatedChat = chatsList[chatIndex].chat.copy(
                    last_message = previewText,
                    last_message_is_file = true
                )
                chatsList[chatIndex] = chatsList[chatIndex].copy(
                    chat = updatedChat,
                    previewText = prefixedPreview
                )
                // toList publishes a new list, so the state does not share the mutable chatsList.
                _uiState.update { it.copy(chats = chatsList.toList()) }
            }
        }
    } catch (e: Exception) {
        // A cancelled list passes its cancellation on; only the timeout and failures end here.
        currentCoroutineContext().ensureActive()
        Log.e("ChatsVM_WS", "Failed to load file", e)
    }
}
