/*
 * Maps an incoming WebSocket NewMessage to a DisplayMessage and stores it via
 * MessageStorage.saveMyMessage.
 */
package ru.solsato.graphit

import ru.solsato.graphit.screens.DisplayMessage

/**
 * Сохраняет входящее по WebSocket сообщение в локальное хранилище.
 */
class NewMessageSaver(
    private val newMessage: WsMessage.NewMessage,
    private val model: ChatViewModel
) {
    
    fun run() {
        // Copies the message fields in constructor order; the last two arguments are fixed at true
        // and null.
        val displayMessage = DisplayMessage(
            newMessage.messageId,
            newMessage.senderId,
            newMessage.receiverId,
            newMessage.text,
            newMessage.timestamp,
            true,
            null
        )
        MessageStorage.saveMyMessage(model.context, displayMessage)
    }
}
