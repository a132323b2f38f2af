/*
 * Handles an upload error string: logs it, then resumes the suspended coroutine by throwing an
 * Exception carrying that message.
 */
package ru.solsato.graphit

import android.util.Log

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class UploadErrorCallback(private val continuation: CancellableContinuation<FileUploadData>) : (String) -> Unit {
    override fun invoke(
        error: String
    ) {
        Log.e("ChatVM", "❌ Upload error: $error")
        continuation.resumeWithException(Exception(error))
    }
}
