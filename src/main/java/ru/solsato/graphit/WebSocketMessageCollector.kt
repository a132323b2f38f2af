/*
 * Routes incoming WebSocket events to the two chat view models. The per-chat collector checks each
 * event against the open conversation's interlocutorId and myUserId before calling a handler, so
 * events from other chats are dropped. The chat-list collector passes every recognised event to
 * ChatsViewModel without checking ids and logs each one. Event types not listed are ignored or
 * only logged.
 */
package ru.solsato.graphit

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class WebSocketMessageCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<WsMessage> {
    override suspend fun emit(message: WsMessage) {
        when (message) {
            is WsMessage.NewMessage -> {
                // Only the interlocutor's messages to me: the server sends every new message to its
                // receiver, so "addressed to me" alone would let other chats' messages in.
                if (message.senderId == viewModel.interlocutorId && message.receiverId == viewModel.myUserId) {
                    viewModel.handleNewWebSocketMessage(message)
                }
            }
            is WsMessage.MessageDeleted -> {
                // Accepted when the chat id is the interlocutor's or when the current user did the
                // deleting, even if the chat id differs.
                if (message.chatId == viewModel.interlocutorId || message.deletedBy == viewModel.myUserId) {
                    viewModel.handleMessageDeleted(message)
                }
            }
            is WsMessage.NewMessageV2 -> {
                // Logged before the filter, so every V2 message shows up in the log, including
                // ones for other chats.
                Log.d("ChatVM", "🚀 Received V2 message from ${message.senderId}")
                if (message.senderId == viewModel.interlocutorId && message.receiverId == viewModel.myUserId) {
                    viewModel.handleNewWebSocketMessageV2(message)
                }
            }
            is WsMessage.MessageRead -> {
                // A receipt reaches the sender with the reader's id: here the interlocutor read mine.
                if (message.readerId == viewModel.interlocutorId) {
                    viewModel.handleMessageRead(message)
                }
            }
            is WsMessage.AvatarUpdated -> {
                if (message.userId == viewModel.interlocutorId) {
                    // The avatar change is written straight into UI state with no handler call,
                    // and only for the interlocutor.
                    viewModel._uiState.update { it.copy(interlocutorAvatarUrl = message.avatarUrl) }
                }
            }
            is WsMessage.ChatDeleted -> {
                // Matches a chat id equal to either the interlocutor's id or the current user's
                // own id.
                if (message.chatId == viewModel.interlocutorId || message.chatId == viewModel.myUserId) {
                    viewModel.handleChatDeleted()
                }
            }
            else -> {}
        }
    }
}

/**
 * No id filtering happens here: every event of the five handled types reaches the view model.
 */
class ChatsWebSocketMessageCollector(private val viewModel: ChatsViewModel) : FlowCollector<WsMessage> {
    override suspend fun emit(message: WsMessage) {
        Log.d("ChatsVM_WS", "📡 Received: ${message::class.simpleName}")
        when (message) {
            is WsMessage.NewMessage -> {
                Log.d("ChatsVM_WS", "🔥 NEW MESSAGE (old format): ${message.text}")
                viewModel.handleNewMessage(message)
            }
            is WsMessage.NewMessageV2 -> {
                Log.d("ChatsVM_WS", "🚀 NEW MESSAGE V2 (new format)")
                viewModel.handleNewMessageV2(message)
            }
            is WsMessage.AvatarUpdated -> {
                Log.d("ChatsVM_WS", "🖼️ Avatar updated for user ${message.userId}")
                viewModel.updateAvatarInCache(message.userId, message.avatarUrl)
            }
            is WsMessage.MessageRead -> {
                viewModel.handleMessageRead(message)
            }
            is WsMessage.ChatDeleted -> {
                viewModel.handleChatDeleted(message)
            }
            else -> {
                // MessageDeleted events land here and are only logged.
                Log.d("ChatsVM_WS", "Other: ${message::class.simpleName}")
            }
        }
    }
}
