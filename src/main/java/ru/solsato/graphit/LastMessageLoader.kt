/*
 * Builds the chat-list preview for one chat when invoked as a suspend function. It needs a session
 * private key, then resolves the last message in order: file flag, local MessageStorage copy, then
 * a server fetch decrypted with that key. ChatsViewModel supplies context, API client, own user
 * id, custom names and the truncation helper, and each outcome is folded into a refreshed copy of
 * the chat.
 */
package ru.solsato.graphit

import android.util.Log
import javax.crypto.BadPaddingException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

internal class LastMessageLoader(
    private val model: ChatsViewModel,
    private val chat: Chat
) {
    /**
     * Lookup and decryption failures become preview strings; only the missing-key case fills the
     * error field.
     */
    suspend operator fun invoke(): ChatWithPreview {
        Log.d("ChatsVM_PREVIEW", "🔍 Starting load for ${chat.user_name}")
        val privateKey = SessionManager.getPrivateKey()
        if (privateKey == null) {
            Log.e("ChatsVM_PREVIEW", "❌ NO KEY for ${chat.user_name}")
            return ChatWithPreview(
                chat = chat.copy(custom_name = model.customNames[chat.user_id]),
                previewText = "Нет ключа",
                timestamp = chat.last_message_time,
                error = "Нет ключа"
            )
        }

        // These defaults survive when there is no last message id or the server list lacks it,
        // giving "Нет сообщений", the chat's own time and isRead false.
        var preview = "Нет сообщений"
        var time = chat.last_message_time
        var senderId: String? = null
        var isRead = false
        val unreadCount = MessageStorage.getUnreadCount(model.context, chat.user_id)
        val customName = model.customNames[chat.user_id]

        if (!chat.last_message_id.isNullOrEmpty()) {
            // 1. Проверяем медиа-файл
            val isMedia = chat.last_message_is_file
            // Files skip decryption; sender and read state come straight from the chat record.
            if (isMedia) {
                preview = "📎 Файл"
                senderId = chat.last_message_sender_id
                isRead = chat.last_message_is_read
            } else {
                // 2. Пробуем загрузить из локального хранилища
                val localMessage = try {
                    MessageStorage.getMessageById(model.context, chat.last_message_id)
                } catch (e: Exception) {
                    // A storage error is treated like a miss, so the server is tried next.
                    null
                }

                if (localMessage != null) {
                    // Own messages get the "Вы: " prefix, e.g. sender_id equal to myUserId and
                    // text "Привет" gives "Вы: " followed by truncateText("Привет", 50).
                    preview = "${if (localMessage.sender_id == model.myUserId) "Вы: " else ""}${model.truncateText(localMessage.text, 50)}"
                    time = localMessage.timestamp
                    senderId = localMessage.sender_id
                    isRead = localMessage.is_read
                } else {
                    // 3. Загружаем с сервера
                    try {
                        // The callback API is wrapped in a deferred so it can be awaited; after
                        // 5000 ms withTimeout throws, and the outer catch turns that into "Ошибка
                        // загрузки".
                        val messages = withTimeout(5000L) {
                            val deferred = CompletableDeferred<List<EncryptedMessageResponse>>()
                            model.api.getEncryptedMessages(chat.user_id, { messages ->
                                deferred.complete(messages)
                            }, { error ->
                                Log.e("ChatsVM", "Error loading messages: $error")
                                // The failure reaches the outer catch, so the preview shows
                                // "Ошибка загрузки" rather than "Нет сообщений".
                                deferred.completeExceptionally(Exception(error))
                            })
                            deferred.await()
                        }
                        // Only the message whose id matches last_message_id is used; if it is
                        // absent, the defaults stay.
                        val message = messages.find { it.id == chat.last_message_id }
                        if (message != null) {
                            val encrypted = CryptoManager.EncryptedPackage(message.encrypted_data, message.encrypted_key)
                            val decrypted = try {
                                CryptoManager.decryptMessage(encrypted, privateKey)
                            } catch (e: BadPaddingException) {
                                if (message.sender_id == model.myUserId) "🔒 Ваше сообщение" else "🔒 Сообщение"
                            } catch (e: Exception) {
                                "[Ошибка]"
                            }
                            preview = "${if (message.sender_id == model.myUserId) "Вы: " else ""}${model.truncateText(decrypted, 50)}"
                            time = message.timestamp
                            senderId = message.sender_id
                            isRead = message.is_read
                        }
                    } catch (e: Exception) {
                        Log.e("ChatsVM", "Error loading message from server", e)
                        preview = "Ошибка загрузки"
                    }
                }
            }
        }

        // Физически создаём чат с обновлённым customName, а не берём старый chat
        val chatWithCustomName = chat.copy(
            last_message_time = time,
            unread_count = unreadCount,
            last_message_sender_id = senderId ?: chat.last_message_sender_id,
            last_message_is_read = isRead,
            custom_name = customName
        )
        // The copy overwrites last_message_is_read with the resolved value, so it is false
        // whenever no message was found, while a null sender keeps the chat's old one.
        return ChatWithPreview(chatWithCustomName, preview, time)
    }
}
