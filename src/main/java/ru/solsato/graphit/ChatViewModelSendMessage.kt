package ru.solsato.graphit

import android.util.Log

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

import ru.solsato.graphit.screens.DisplayMessage

/**
 * Order matters: the message is shown and stored only after the server returns its id and
 * timestamp, so a failure earlier leaves nothing on screen or on disk; the user is told of it.
 */
internal suspend fun ChatViewModel.sendMessageBody(cleanText: String) {
    try {
        // 1. Получаем публичный ключ получателя
        val receiverPublicKey = withTimeout(10000) {
            // The 10 s limit covers the whole retrying call, not each attempt.
            getPublicKeyWithRetry(interlocutorId)
        }

        // 2. Шифруем сообщение
        val encryptedPayload = CryptoManager.encryptMessageForReceiver(cleanText, receiverPublicKey)

        // 3. Отправляем
        val sendResponse = withTimeout(15000) {
            sendEncryptedMessageWithRetry(interlocutorId, encryptedPayload)
        }

        // 4. Добавляем в UI
        val newMessage = DisplayMessage(
            sendResponse.id,
            myUserId!!,
            interlocutorId,
            cleanText,
            sendResponse.timestamp,
            false,
            null
        )
        addMessage(newMessage)

        // 5. Сохраняем локально
        MessageStorage.saveMyMessage(context, newMessage)

        // 6. Сохраняем pending chat
        val pendingChat = PendingChat(
            interlocutorId,
            interlocutorName,
            cleanText.take(50),
            sendResponse.timestamp,
            sendResponse.id,
            false,
            myUserId
        )
        // The preview holds only the first 50 characters of the text.
        PendingChatsStorage.savePendingChat(context, pendingChat)
        Log.d("ChatVM", "✅ Saved pending chat for $interlocutorId")

    } catch (e: TimeoutCancellationException) {
        // This catch must come before the CancellationException one, which would pass it on as
        // the chat's own cancellation.
        Log.e("ChatVM", "Send message timeout", e)
        showToast("Не удалось отправить сообщение")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("ChatVM", "Send message error", e)
        showToast("Не удалось отправить сообщение")
    }

}
