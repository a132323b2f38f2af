/*
 * Turns the callback-based file lookup for a message into a suspend call that returns nullable
 * file info.
 */
package ru.solsato.graphit

import kotlinx.coroutines.suspendCancellableCoroutine

// suspend функция для загрузки информации о файле сообщения
suspend fun ChatsViewModel.fetchFileInfo(message: WsMessage.NewMessageV2): FileInfo? {
    // The continuation is handed to both the success and the error callback objects.
    return suspendCancellableCoroutine<FileInfo?> { continuation ->
        api.getFileByMessageId(
            messageId = message.messageId,
            onSuccess = FileInfoCallback(continuation),
            onError = NullFileInfoErrorCallback(continuation)
        )
    }
}
