package ru.solsato.graphit

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Passes socket events to the view model and drops events that concern neither this chat nor this
 * user.
 */
internal class WebSocketMessageCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<WsMessage> {
    override suspend fun emit(message: WsMessage) {
        when (message) {
            is WsMessage.NewMessage -> {
                // Accepted if the interlocutor sent it or it is addressed to me; either match is
                // enough.
                if (message.senderId == viewModel.interlocutorId || message.receiverId == viewModel.myUserId) {
                    viewModel.handleNewWebSocketMessage(message)
                }
            }
            is WsMessage.MessageDeleted -> {
                if (message.chatId == viewModel.interlocutorId || message.deletedBy == viewModel.myUserId) {
                    viewModel.handleMessageDeleted(message)
                }
            }
            is WsMessage.NewMessageV2 -> {
                Log.d("ChatVM", "🚀 Received V2 message from ${message.senderId}")
                if (message.senderId == viewModel.interlocutorId || message.receiverId == viewModel.myUserId) {
                    viewModel.handleNewWebSocketMessageV2(message)
                }
            }
            is WsMessage.MessageRead -> {
                if (message.readerId == viewModel.myUserId) {
                    viewModel.handleMessageRead(message)
                }
            }
            is WsMessage.AvatarUpdated -> {
                if (message.userId == viewModel.interlocutorId) {
                    viewModel._uiState.update { it.copy(interlocutorAvatarUrl = message.avatarUrl) }
                }
            }
            is WsMessage.ChatDeleted -> {
                // chatId is checked against both the interlocutor's id and my own.
                if (message.chatId == viewModel.interlocutorId || message.chatId == viewModel.myUserId) {
                    viewModel.handleChatDeleted()
                }
            }
            else -> {}
        }
    }
}
