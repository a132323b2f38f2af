/*
 * Fetches the encrypted history with one partner, picks the message with the given id and decrypts
 * it with the caller's private key into a DisplayMessage. The callback API is bridged by
 * suspendCancellableCoroutine, and an unmatched id or any thrown exception yields null.
 */
package ru.solsato.graphit

import ru.solsato.graphit.screens.DisplayMessage
import kotlin.coroutines.resume

// === ЗАГРУЗКА ПОЛНОГО СООБЩЕНИЯ ===
suspend fun ChatsViewModel.loadFullMessage(
    senderId: String,
    messageId: String,
    currentPrivateKey: java.security.PrivateKey
): DisplayMessage? {
    return try {
        // An API error resumes with an empty list rather than throwing, so it ends up as a null
        // result below.
        val messages = kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            api.getEncryptedMessages(
                partnerId = senderId,
                onSuccess = { cont.resume(it) },
                onError = { error ->
                    android.util.Log.e("ChatsVM", "Error: $error")
                    cont.resume(emptyList())
                }
            )
        }

        // Ищем сообщение с нужным ID
        val targetMessage = messages.firstOrNull { it.id == messageId } ?: return null

        val encryptedPackage = CryptoManager.EncryptedPackage(
            encryptedData = targetMessage.encrypted_data,
            encryptedKey = targetMessage.encrypted_key
        )
        // If decryption throws, the catch below returns null.
        val text = CryptoManager.decryptMessage(encryptedPackage, currentPrivateKey)

        DisplayMessage(
            id = targetMessage.id,
            sender_id = targetMessage.sender_id,
            receiver_id = targetMessage.receiver_id,
            text = text,
            timestamp = targetMessage.timestamp,
            is_read = targetMessage.is_read
        )
    } catch (e: Exception) {
        android.util.Log.e("ChatsVM", "Error loading full message", e)
        null
    }
}
