package ru.solsato.graphit

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Запрашивает у сервера информацию о файле, прикреплённом к сообщению,
 * превращая callback-API в suspend-вызов.
 */
class FileInfoFetcher(
    private val model: ChatViewModel,
    private val message: WsMessage.NewMessageV2
) {
    
    suspend fun fetch(): FileInfo {
        // Suspends until a callback resumes it; an error string is thrown from fetch() as an
        // Exception.
        return suspendCancellableCoroutine { continuation ->
            model.api.getFileByMessageId(
                message.messageId,
                FileInfoSuccessCallback(continuation),
                FileInfoErrorCallback(continuation)
            )
        }
    }
}
