package ru.solsato.graphit

import java.security.PublicKey

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/**
 * Декодирует полученную строку ключа и передаёт PublicKey в continuation;
 * ошибка декодирования передаётся как исключение.
 */
class PublicKeySuccessCallback(private val continuation: CancellableContinuation<PublicKey>) : (String) -> Unit {
    override fun invoke(publicKeyString: String) {
        try {
            // A malformed key fails the waiting coroutine instead of throwing out to whoever
            // invoked this callback.
            val publicKey = CryptoManager.decodePublicKey(publicKeyString)
            continuation.resume(publicKey)
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }
}
