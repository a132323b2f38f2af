/*
 * Forwards a chat deletion event into WebSocketManager._messages through its suspending emit call.
 */
package ru.solsato.graphit

suspend fun emitChatDeleted(deleted: WsMessage.ChatDeleted) {
    WebSocketManager._messages.emit(deleted)
}
