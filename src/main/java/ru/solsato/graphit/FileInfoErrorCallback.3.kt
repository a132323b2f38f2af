package ru.solsato.graphit

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FileInfoErrorCallback(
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
