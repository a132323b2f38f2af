/*
 * Callback that resumes a suspended coroutine with a successful EncryptedMessageResponse, so it
 * may run at most once per continuation.
 */
package ru.solsato.graphit

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class OnEncryptedMessageResponse(
        private val continuation: CancellableContinuation<EncryptedMessageResponse>
        ) : (EncryptedMessageResponse) -> Unit {
            override fun invoke(response: EncryptedMessageResponse) {
                continuation.resume(response)
            }
        }
