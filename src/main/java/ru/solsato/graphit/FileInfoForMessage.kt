/*
 * Suspends the caller until a callback given to api.getFileByMessageId resumes it, returning the
 * message's FileInfo.
 */
package ru.solsato.graphit

import kotlinx.coroutines.suspendCancellableCoroutine

private suspend fun ChatViewModel.fileInfoForMessage(messageId: String): FileInfo {
    return suspendCancellableCoroutine { continuation ->
        api.getFileByMessageId(
            messageId,
            FileInfoCallback(continuation),
            FileInfoErrorCallback(continuation)
        )
    }
}
