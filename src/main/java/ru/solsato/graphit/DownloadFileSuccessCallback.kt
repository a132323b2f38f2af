/*
 * Resumes the suspended coroutine with the delivered File, which becomes the awaiting call's
 * result.
 */
package ru.solsato.graphit

import java.io.File

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class DownloadFileSuccessCallback(private val continuation: CancellableContinuation<File>) : (File) -> Unit {
    override fun invoke(file: File) {
        continuation.resume(file)
    }
}
