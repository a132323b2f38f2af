/*
 * Resumes a coroutine waiting for a file list with the list delivered to this callback.
 */
package ru.solsato.graphit

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class FilesLoadedCallback(private val continuation: CancellableContinuation<List<FileInfo>>) : (List<FileInfo>) -> Unit {
    override fun invoke(files: List<FileInfo>) {
        continuation.resume(files)
    }
}
