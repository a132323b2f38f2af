package ru.solsato.graphit

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes each incoming socket message to the matching ChatsViewModel handler. Old and V2
 * new-message formats go to separate handlers.
 */
class WebSocketMessageCollector(private val viewModel: ChatsViewModel) : FlowCollector<WsMessage> {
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
                Log.d("ChatsVM_WS", "Other: ${message::class.simpleName}")
            }
        }
    }
}
