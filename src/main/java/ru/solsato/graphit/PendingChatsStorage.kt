/*
 * Keeps pending chats as one JSON array string under a single key in private shared preferences,
 * where saving replaces any earlier entry with the same userId. Saving and removing both read the
 * whole array, turn it into a list with Gson, change it in memory and write the full list back, so
 * every call rewrites the entire stored value. Reading parses the same string with JSONArray and
 * builds each PendingChat field by field, with defaults for absent values. Each method logs and
 * swallows any exception, so callers never see an error, and a failed read returns an empty list.
 */
package ru.solsato.graphit

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray

object PendingChatsStorage {
    private const val PREFS_NAME = "pending_chats"
    private const val KEY_CHATS = "chats_json"
    private const val TAG = "PendingStorage"
    private val gson = Gson()

    fun savePendingChat(context: Context, chat: PendingChat) {
        try {
            val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // An absent key reads as an empty JSON array, so the first save starts from an empty
            // list.
            val chatsJson = sharedPref.getString(KEY_CHATS, "[]") ?: "[]"

            val type = object : TypeToken<MutableList<PendingChat>>() {}.type
            val chatsList: MutableList<PendingChat> = gson.fromJson(chatsJson, type) ?: mutableListOf()

            // Удаляем старую запись для этого пользователя, если она есть
            chatsList.removeAll { it.userId == chat.userId }
            // Adding after the removal moves a user's newest chat to the end: saving for user A
            // when the list is [A, B] gives [B, A].
            chatsList.add(chat)

            val newJson = gson.toJson(chatsList)
            // Without commit = true, the edit block calls apply(), so the disk write is queued
            // rather than finished when this returns.
            sharedPref.edit { putString(KEY_CHATS, newJson) }
            Log.d(TAG, "💾 Saved pending chat: userId=${chat.userId}, senderId=${chat.senderId}, lastMessage=${chat.lastMessage}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save pending chat", e)
        }
    }

    fun getPendingChats(context: Context): List<PendingChat> {
        return try {
            val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val chatsJson = sharedPref.getString(KEY_CHATS, "[]") ?: "[]"

            // Malformed stored text makes JSONArray throw, and the catch turns that into an empty
            // list.
            val jsonArray = JSONArray(chatsJson)
            val chats = mutableListOf<PendingChat>()

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // Absent string fields become empty strings and an absent isFile becomes false;
                // senderId also maps an explicit JSON null to an empty string.
                val chat = PendingChat(
                    userId = obj.optString("userId", ""),
                    userName = obj.optString("userName", ""),
                    lastMessage = obj.optString("lastMessage", ""),
                    timestamp = obj.optString("timestamp", ""),
                    messageId = obj.optString("messageId", ""),
                    isFile = obj.optBoolean("isFile", false),
                    senderId = if (obj.has("senderId") && !obj.isNull("senderId")) obj.getString("senderId") else ""
                )
                chats.add(chat)
                Log.d(TAG, "📥 Pending chat: userId=${chat.userId}, senderId=${chat.senderId}")
            }
            chats
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load pending messages", e)
            emptyList()
        }
    }

    fun removePendingChat(context: Context, userId: String) {
        try {
            val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val chatsJson = sharedPref.getString(KEY_CHATS, "[]") ?: "[]"

            val type = object : TypeToken<MutableList<PendingChat>>() {}.type
            val chatsList: MutableList<PendingChat> = gson.fromJson(chatsJson, type) ?: mutableListOf()

            // The result is true only if at least one entry matched, but the list is written back
            // either way.
            val removed = chatsList.removeAll { it.userId == userId }
            Log.d(TAG, "🗑️ Removed pending chat for userId=$userId, removed=$removed")

            val newJson = gson.toJson(chatsList)
            sharedPref.edit { putString(KEY_CHATS, newJson) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove pending chat", e)
        }
    }
}
