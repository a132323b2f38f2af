/*
 * Fails the suspended file-list request by resuming its continuation with an Exception that
 * carries the error string.
 */
package ru.solsato.graphit

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class FilesErrorCallback(private val continuation: CancellableContinuation<List<FileInfo>>) : (String) -> Unit {
    override fun invoke(error: String) {
        continuation.resumeWithException(Exception(error))
    }
}
