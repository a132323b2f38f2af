package ru.solsato.graphit

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

private class FileInfoCallback(private val continuation: CancellableContinuation<FileInfo>) : (FileInfo) -> Unit {
    override fun invoke(file: FileInfo) {
        // Delivers the fetched FileInfo as the return value of fileInfoForMessage.
        continuation.resume(file)
    }
}
