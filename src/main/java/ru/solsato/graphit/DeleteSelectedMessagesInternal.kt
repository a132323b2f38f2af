/*
 * Deletes a set of chat messages, first on the server and then everywhere else. After the server
 * confirms, it sends a WebSocket notice, removes each message from local storage along with its
 * file, and rewrites the view-model state. If the server fails or does not answer within 15
 * seconds, control jumps to the catch block, so local data and the UI stay untouched.
 */
package ru.solsato.graphit

import android.util.Log

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

internal suspend fun ChatViewModel.deleteSelectedMessagesInternal(selectedIds: List<String>) {
    try {
        // Удаляем сообщения на сервере
        withTimeout(15000L) {
            // Turns the callback API into a suspension: success resumes with Unit, and the error
            // callback's argument is wrapped in an Exception and thrown.
            suspendCancellableCoroutine<Unit> { cont ->
                api.deleteMessagesBatch(
                    selectedIds,
                    { cont.resume(Unit) },
                    { cont.resumeWithException(Exception(it)) }
                )
            }
        }

        // Отправляем через WebSocket
        ApiService.webSocketManager?.notifyMessageDeleted(selectedIds, interlocutorId)

        // Удаляем локально
        selectedIds.forEach { id ->
            MessageStorage.deleteMessage(context, id)
            
            // Looks the message up in state that has not been filtered yet, so it is still found;
            // only messages that carry fileInfo get their stored file deleted.
            val message = _uiState.value.messages.find { it.id == id }
            if (message?.fileInfo != null) {
                // A missing user id is passed on as an empty string.
                val userId = myUserId ?: ""
                FileStorage.deleteFile(context, userId, interlocutorId, id)
            }
        }

        // Обновляем UI
        val updated = _uiState.value.messages.filter { !selectedIds.contains(it.id) }
        
        // If every message was selected (for example, 3 of 3), the chat is dropped from pending
        // storage and reported as deleted rather than as a single message deletion.
        if (updated.isEmpty()) {
            PendingChatsStorage.removePendingChat(context, interlocutorId)
            onChatDeleted()
        } else {
            onMessageDeleted()
        }
        
        // Both holders get the same filtered list, and selection mode is cleared in one update.
        _messages.value = updated
        _uiState.update {
            it.copy(
                messages = updated,
                isSelectionMode = false,
                selectedMessages = emptySet()
            )
        }
        
        Log.d("ChatVM", "✅ Deleted ${selectedIds.size} messages")
    } catch (e: Exception) {
        // The withTimeout expiry is an Exception, so a timeout is also logged here and shown as
        // the error message.
        Log.e("ChatVM", "❌ Failed to delete messages", e)
        _uiState.update { it.copy(errorMessage = "Ошибка удаления") }
    }
}
