/*
 * Callback that fails a suspended coroutine by throwing the error text, wrapped in an Exception,
 * at its suspension point.
 */
package ru.solsato.graphit

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class OnEncryptedMessageError(
        private val continuation: CancellableContinuation<EncryptedMessageResponse>
  ) : (String) -> Unit {
            override fun invoke(error: String) {
                continuation.resumeWithException(Exception(error))
            }
        }
