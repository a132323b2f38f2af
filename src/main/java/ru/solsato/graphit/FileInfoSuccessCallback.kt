/*
 * Resumes the suspended coroutine with the received FileInfo, which becomes the value returned by
 * FileInfoFetcher.fetch.
 */
package ru.solsato.graphit

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class FileInfoSuccessCallback(private val continuation: CancellableContinuation<FileInfo>) : (FileInfo) -> Unit {
    override fun invoke(file: FileInfo) {
        continuation.resume(file)
    }
}
