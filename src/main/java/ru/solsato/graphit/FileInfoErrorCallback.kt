package ru.solsato.graphit

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class FileInfoErrorCallback(private val continuation: CancellableContinuation<FileInfo>) : (String) -> Unit {
    override fun invoke(error: String) {
        // Server error text surfaces in fetch() as a plain Exception.
        continuation.resumeWithException(Exception(error))
    }
}
