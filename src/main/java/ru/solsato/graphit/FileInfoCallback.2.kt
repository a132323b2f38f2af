package ru.solsato.graphit

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// ========== КАСТОМНЫЕ LISTENERS ==========

internal class FileInfoCallback(
    private val continuation: CancellableContinuation<FileInfo?>
) : (FileInfo) -> Unit {
    /**
     * Resumes the waiting coroutine with the loaded file info.
     */
    override fun invoke(fileInfoData: FileInfo) =
        continuation.resume(fileInfoData)
}
