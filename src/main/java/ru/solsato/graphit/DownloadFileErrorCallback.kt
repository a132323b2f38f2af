/*
 * Turns an error string into an Exception that resumes the suspended File continuation, so the
 * awaiting coroutine throws it.
 */
package ru.solsato.graphit

import java.io.File

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class DownloadFileErrorCallback(private val continuation: CancellableContinuation<File>) : (String) -> Unit {
    override fun invoke(error: String) {
        continuation.resumeWithException(Exception(error))
    }
}
