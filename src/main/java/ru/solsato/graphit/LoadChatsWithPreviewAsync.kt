/*
 * Loads every chat's preview concurrently, one async job per chat on the given scope, and returns
 * them in input order once all finish.
 */
package ru.solsato.graphit

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun ChatsViewModel.loadChatsWithPreviewAsync(
    scope: CoroutineScope,
    serverChats: List<Chat>
): List<ChatWithPreview> {
    return serverChats.map { chat ->
        scope.async {
            try {
                loadLastMessageForChatWithLocalUnread(chat)
            } catch (e: Exception) {
                Log.e("ChatsVM", "Error loading preview for ${chat.user_name}", e)
                // A failed chat still yields an entry with the error text, zero unread and its
                // custom name, so no chat drops out of the result.
                ChatWithPreview(
                    chat = chat.copy(
                        last_message = "Ошибка загрузки",
                        unread_count = 0,
                        custom_name = customNames[chat.user_id]
                    ),
                    previewText = "Ошибка загрузки",
                    timestamp = chat.last_message_time,
                    error = e.message
                )
            }
        }
    }.awaitAll()
}
