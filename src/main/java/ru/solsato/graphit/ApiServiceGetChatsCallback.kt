/*
 * Turns the chat list reply into Chat objects and delivers the list or an error message on the
 * main thread. The list is accepted only when the HTTP status succeeds and the JSON success flag
 * is true; anything else reports the server's error text or a bare default. Parsing stops at the
 * first bad entry, and the exception text is passed on inside the error message.
 */
package ru.solsato.graphit

import android.os.Handler
import android.os.Looper

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class ApiServiceGetChatsCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (List<Chat>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post { onError("Ошибка сети: ${e.message}") }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string() ?: ""
        try {
            val json = JSONObject(body)
            if (response.isSuccessful && json.getBoolean("success")) {
                val dataArray = json.getJSONArray("data")
                val chats = mutableListOf<Chat>()
                for (i in 0 until dataArray.length()) {
                    val chatObj = dataArray.getJSONObject(i)
                    val userId = chatObj.getString("user_id")
                    val userName = chatObj.getString("user_name")
                    // Only last_message, last_message_id, last_message_sender_id,
                    // last_message_is_file, last_message_is_read and avatar_url are optional. Any
                    // other missing field aborts the whole list.
                    val lastMessage = chatObj.optString("last_message", "")
                    val lastMessageTime = chatObj.getString("last_message_time")
                    val unreadCount = chatObj.getInt("unread_count")
                    // These two ids become null both when the key is absent and when it holds JSON
                    // null, so callers see a single absent state.
                    val lastMessageId = if (chatObj.has("last_message_id") && !chatObj.isNull("last_message_id")) chatObj.getString("last_message_id") else null
                    val lastMessageSenderId = if (chatObj.has("last_message_sender_id") && !chatObj.isNull("last_message_sender_id")) chatObj.getString("last_message_sender_id") else null
                    val lastMessageIsFile = chatObj.optBoolean("last_message_is_file", false)
                    // optString yields an empty string for a missing key, and the next line maps
                    // that to null, so the avatar is either a non-empty URL or null.
                    val avatarUrlFromApi = chatObj.optString("avatar_url")
                    val avatarUrl = if (avatarUrlFromApi.isNotEmpty()) avatarUrlFromApi else null

                    chats.add(
                        Chat(
                            user_id = userId,
                            user_name = userName,
                            last_message = lastMessage,
                            last_message_time = lastMessageTime,
                            unread_count = unreadCount,
                            last_message_id = lastMessageId,
                            last_message_sender_id = lastMessageSenderId,
                            last_message_is_file = lastMessageIsFile,
                            last_message_is_read = chatObj.optBoolean("last_message_is_read", false),
                            null,
                            avatar_url = avatarUrl
                        )
                    )
                }
                Handler(Looper.getMainLooper()).post { onSuccess(chats) }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onError(json.optString("error", "Ошибка"))
                }
            }
        } catch (e: Exception) {
            // Unlike the other parsers here, the error text carries the exception message, such as
            // the JSONException text for a missing required field.
            Handler(Looper.getMainLooper()).post {
                onError("Ошибка парсинга: ${e.message}")
            }
        }
    }
}
