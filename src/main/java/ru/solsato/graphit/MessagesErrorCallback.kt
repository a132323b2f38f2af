/*
 * Turns an error string into an Exception that is resumed into a coroutine awaiting a list of
 * EncryptedMessageResponse.
 */
package ru.solsato.graphit

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class MessagesErrorCallback(private val continuation: CancellableContinuation<List<EncryptedMessageResponse>>) : (String) -> Unit {
    override fun invoke(error: String) {
        continuation.resumeWithException(Exception(error))
    }
}
