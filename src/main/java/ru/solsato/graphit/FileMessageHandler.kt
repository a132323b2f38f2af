/*
 * Turns an incoming file message into a displayed file entry. It loads the file's info within ten
 * seconds, swaps the matching message in both _messages and _uiState under messagesLock, and then
 * saves it on the IO dispatcher. Timeouts and failures are logged rather than thrown.
 */
package ru.solsato.graphit

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import ru.solsato.graphit.screens.DisplayMessage

internal suspend fun ChatViewModel.handleFileMessage(message: WsMessage.NewMessageV2) {
    try {
        // After 10,000 ms, withTimeout cancels the lookup and throws TimeoutCancellationException,
        // which the catch below logs.
        val fileInfo = withTimeout(10_000) {
            loadFileInfo(message)
        }

        val displayMessage = DisplayMessage(
            id = message.messageId,
            sender_id = message.senderId,
            receiver_id = message.receiverId,
            text = "📎 ${fileInfo.file_name}",
            timestamp = message.timestamp,
            is_read = false,
            fileInfo = fileInfo
        )

        // Replace the already shown message with its file version, if it is still in the list
        synchronized(messagesLock) {
            val current = _messages.value.toMutableList()
            val index = current.indexOfFirst { it.id == message.messageId }
            if (index != -1) {
                current[index] = displayMessage
                // _uiState receives the list that was just assigned, so the two flows show the
                // same messages.
                _messages.value = current
                _uiState.update {
                    it.copy(messages = _messages.value)
                }
            }
        }

        // The save runs even when the message was not found in the list above.
        withContext(Dispatchers.IO) {
            FileMessageSaver(this@handleFileMessage, displayMessage).run()
        }

    } catch (e: Exception) {
        // A cancelled chat passes its cancellation on; only the timeout and failures end here.
        currentCoroutineContext().ensureActive()
        Log.e("ChatVM", "Failed to load file", e)
    }
}
