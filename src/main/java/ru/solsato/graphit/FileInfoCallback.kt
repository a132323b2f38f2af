package ru.solsato.graphit

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

// Continuations are contravariant, so this also serves a CancellableContinuation<FileInfo?>.
internal class FileInfoCallback(private val continuation: CancellableContinuation<FileInfo>) : (FileInfo) -> Unit {
    /**
     * Resumes the waiting coroutine with the loaded file info.
     */
    override fun invoke(file: FileInfo) {
        // Delivers the fetched FileInfo as the return value of fileInfoForMessage.
        continuation.resume(file)
    }
}
