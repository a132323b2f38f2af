/*
 * Wraps an error string in an Exception and resumes the suspended PublicKey continuation with it,
 * so the waiting coroutine throws.
 */
package ru.solsato.graphit

import java.security.PublicKey

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class PublicKeyErrorCallback(private val continuation: CancellableContinuation<PublicKey>) : (String) -> Unit {
    override fun invoke(error: String) {
        continuation.resumeWithException(Exception(error))
    }
}
