/*
 * Hands a delivered list of EncryptedMessageResponse to the coroutine suspended on it. The
 * continuation must be resumed at most once.
 */
package ru.solsato.graphit

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class MessagesLoadedCallback(private val continuation: CancellableContinuation<List<EncryptedMessageResponse>>) : (List<EncryptedMessageResponse>) -> Unit {
    override fun invoke(messages: List<EncryptedMessageResponse>) {
        continuation.resume(messages)
    }
}
