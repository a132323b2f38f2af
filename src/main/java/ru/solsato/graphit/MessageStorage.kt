package ru.solsato.graphit

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ru.solsato.graphit.screens.DisplayMessage

/**
 * Keeps each user's messages as one JSON array in a SharedPreferences file of its own. Every
 * change reads the whole list, edits it and writes it back.
 */
object MessageStorage {
    private const val PREFS_BASE_NAME = "message_storage"
    private const val KEY_MESSAGES = "my_messages"
    private const val TAG = "MessageStorage"
    private val gson = Gson()

    // Получаем имя preferences для конкретного пользователя
    private fun getPrefsName(userId: String): String {
        // For user "42" this gives the file "message_storage_42", so users never share stored
        // messages.
        return "${PREFS_BASE_NAME}_$userId"
    }

    // Получаем ID текущего пользователя
    private fun getCurrentUserId(context: Context): String? {
        // The id comes from ApiService, not from context. A null id turns every method below into
        // a no-op or an empty result.
        return ApiService.getCurrentUserId()
    }

    // Сохраняем сообщение в preferences данного пользователя
    fun saveMyMessage(context: Context, message: DisplayMessage) {
        val userId = getCurrentUserId(context) ?: return
        val prefs = context.getSharedPreferences(getPrefsName(userId), Context.MODE_PRIVATE)

        val currentMessages = getMyMessages(context).toMutableList()
        // Removing by id first makes saving an upsert. A message with an existing id is replaced
        // and moved to the end of the list.
        currentMessages.removeAll { it.id == message.id }
        currentMessages.add(message)

        val json = gson.toJson(currentMessages)

        // Логируем для отладки
        Log.d(TAG, "Saving message ${message.id}: sender=${message.sender_id}, " +
                "receiver=${message.receiver_id}, myUserId=$userId, " +
                "isFromMe=${message.sender_id == userId}")

        // This block form applies the edit asynchronously and reports no result.
        prefs.edit {
            putString(KEY_MESSAGES, json)
        }
    }

    // Удаляем сообщение по ID
    fun deleteMessage(context: Context, messageId: String): Boolean {
        val userId = getCurrentUserId(context) ?: return false
        val prefs = context.getSharedPreferences(getPrefsName(userId), Context.MODE_PRIVATE)

        val currentMessages = getMyMessages(context).toMutableList()
        // When no message has this id, nothing is written and false is returned.
        val removed = currentMessages.removeAll { it.id == messageId }

        if (removed) {
            val json = gson.toJson(currentMessages)
            prefs.edit().putString(KEY_MESSAGES, json).apply()
            Log.d(TAG, "🗑️ Deleted message: $messageId")
        }

        return removed
    }

    // Получаем только мои сообщения для конкретного пользователя
    fun getMyMessages(context: Context): List<DisplayMessage> {
        val userId = getCurrentUserId(context) ?: return emptyList()
        val prefs = context.getSharedPreferences(getPrefsName(userId), Context.MODE_PRIVATE)
        // A missing key reads as "[]", which parses to an empty list.
        val json = prefs.getString(KEY_MESSAGES, "[]") ?: "[]"

        Log.d(TAG, "📦 Loading messages")

        val type = object : TypeToken<List<DisplayMessage>>() {}.type
        return try {
            // Input that parses to null or fails to parse throws here and is returned as an empty
            // list.
            gson.fromJson<List<DisplayMessage>>(json, type)!!
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing messages", e)
            emptyList()
        }
    }

    // Получить сообщение по ID
    fun getMessageById(context: Context, messageId: String): DisplayMessage? {
        Log.d(TAG, "🔍 Looking for message with ID: $messageId")
        return getMyMessages(context).find { it.id == messageId }
    }

    // Получаем сообщения чата с конкретным пользователем
    fun getMessagesWithUser(context: Context, userId: String): List<DisplayMessage> {
        val allMessages = getMyMessages(context)
        Log.d(TAG, "All messages count: ${allMessages.size}")

        // Messages in both directions count as the chat, ordered by timestamp; equal timestamps
        // keep their stored order.
        return allMessages
            .filter { it.sender_id == userId || it.receiver_id == userId }
            .sortedBy { it.timestamp }
            .also { filtered ->
                Log.d(TAG, "Filtered for user $userId: ${filtered.size} messages")
                filtered.forEach { msg ->
                    Log.d(TAG, "  Message: id=${msg.id}, text=${msg.text.take(20)}")
                }
            }
    }

    // Очистить чат с конкретным пользователем
    fun clearChatWithUser(context: Context, userId: String): Boolean {
        val currentUserId = getCurrentUserId(context) ?: return false
        val prefs = context.getSharedPreferences(getPrefsName(currentUserId), Context.MODE_PRIVATE)

        val currentMessages = getMyMessages(context)
        // Keeps only messages where userId is neither sender nor receiver.
        val filteredMessages = currentMessages.filter {
            it.sender_id != userId && it.receiver_id != userId
        }

        val json = gson.toJson(filteredMessages)
        // commit writes synchronously, so the caller gets the real write result.
        val success = prefs.edit().putString(KEY_MESSAGES, json).commit()

        Log.d(TAG, "Cleared chat with $userId: $success")
        return success
    }

    // Очистить все сообщения текущего пользователя
    fun clearAllMessagesForUser(context: Context): Boolean {
        val userId = getCurrentUserId(context) ?: return false
        val prefs = context.getSharedPreferences(getPrefsName(userId), Context.MODE_PRIVATE)
        // After removal, reads fall back to "[]" and return an empty list.
        val success = prefs.edit().remove(KEY_MESSAGES).commit()

        Log.d(TAG, "Cleared messages for user $userId: $success")
        return success
    }

    // Получить количество непрочитанных сообщений в чате
    fun getUnreadCount(context: Context, userId: String): Int {
        val messages = getMessagesWithUser(context, userId)
        if (messages.isEmpty()) return 0

        // Only incoming messages from userId count; my own unread messages do not.
        return messages.count { msg ->
            msg.sender_id == userId && !msg.is_read
        }
    }

    // Отметить все сообщения в чате как прочитанные
    fun markMessagesAsRead(context: Context, userId: String) {
        val currentMessages = getMyMessages(context).toMutableList()
        var updated = false
        var markedCount = 0

        val updatedMessages = currentMessages.map { message ->
            if (message.sender_id == userId && !message.is_read) {
                updated = true
                markedCount++
                message.copy(is_read = true)
            } else {
                message
            }
        }

        // Storage is rewritten only when at least one message changed.
        if (updated) {
            val currentUserId = getCurrentUserId(context) ?: return
            val prefs = context.getSharedPreferences(getPrefsName(currentUserId), Context.MODE_PRIVATE)
            val json = gson.toJson(updatedMessages)
            prefs.edit {
                putString(KEY_MESSAGES, json)
            }
            Log.d(TAG, "✅ Marked $markedCount messages from $userId as read")
        }
    }

    // Отметить конкретное сообщение как прочитанное
    fun markMessageAsRead(context: Context, messageId: String) {
        val currentUserId = getCurrentUserId(context) ?: return
        val currentMessages = getMyMessages(context).toMutableList()

        val index = currentMessages.indexOfFirst { it.id == messageId }
        // An unknown id or an already read message causes no write.
        if (index != -1 && !currentMessages[index].is_read) {
            currentMessages[index] = currentMessages[index].copy(is_read = true)

            val prefs = context.getSharedPreferences(getPrefsName(currentUserId), Context.MODE_PRIVATE)
            val json = gson.toJson(currentMessages)
            prefs.edit {
                putString(KEY_MESSAGES, json)
            }
            Log.d(TAG, "✅ Marked message $messageId as read")
        }
    }

    // Отметить все сообщения ОТ МЕНЯ (sender_id == currentUserId) как прочитанные
    // в чате с конкретным получателем (receiver_id == interlocutorId)
    fun markMessagesFromMeAsRead(context: Context, interlocutorId: String) {
        val currentUserId = getCurrentUserId(context) ?: return
        Log.d(TAG, "🔍 markMessagesFromMeAsRead: currentUserId=$currentUserId, interlocutorId=$interlocutorId")

        val currentMessages = getMyMessages(context).toMutableList()
        var updated = false
        var markedCount = 0

        // Only my messages sent to interlocutorId change; messages from other chats pass through
        // untouched.
        val updatedMessages = currentMessages.map { message ->
            if (message.sender_id == currentUserId &&
                message.receiver_id == interlocutorId &&
                !message.is_read) {
                updated = true
                markedCount++
                Log.d(TAG, "🔍 Marking message as read: ${message.id}, text: ${message.text}")
                message.copy(is_read = true)
            } else {
                message
            }
        }

        if (updated) {
            val prefs = context.getSharedPreferences(getPrefsName(currentUserId), Context.MODE_PRIVATE)
            val json = gson.toJson(updatedMessages)
            prefs.edit {
                putString(KEY_MESSAGES, json)
            }
            Log.d(TAG, "✅ Marked $markedCount messages from me to $interlocutorId as read")
        } else {
            Log.d(TAG, "ℹ️ No messages from me to $interlocutorId found or already read")
        }
    }
}
