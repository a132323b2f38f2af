package ru.solsato.graphit

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

private class FileInfoErrorCallback(private val continuation: CancellableContinuation<FileInfo>) : (String) -> Unit {
    override fun invoke(error: String) {
        // The error string becomes an Exception thrown out of fileInfoForMessage.
        continuation.resumeWithException(Exception(error))
    }
}
