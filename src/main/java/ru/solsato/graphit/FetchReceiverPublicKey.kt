/*
 * Gets the current interlocutor's public key, leaving retries to getPublicKeyWithRetry.
 */
package ru.solsato.graphit

import java.security.PublicKey

suspend fun ChatViewModel.fetchReceiverPublicKey(): PublicKey {
    return getPublicKeyWithRetry(interlocutorId)
}
