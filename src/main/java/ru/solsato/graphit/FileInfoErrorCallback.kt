package ru.solsato.graphit

import android.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class FileInfoErrorCallback(private val continuation: CancellableContinuation<FileInfo>) : (String) -> Unit {
    override fun invoke(error: String) {
        // Server error text surfaces in fetch() as a plain Exception.
        // The error string becomes an Exception thrown out of fileInfoForMessage.
        continuation.resumeWithException(Exception(error))
    }
}

internal class NullFileInfoErrorCallback(
    private val continuation: CancellableContinuation<FileInfo?>
) : (String) -> Unit {
    /**
     * Errors are logged and turned into a null result, so callers only check for null.
     */
    override fun invoke(error: String) {
        Log.e("ChatsVM_WS", "Failed to load file info: $error")
        continuation.resume(null)
    }
}
