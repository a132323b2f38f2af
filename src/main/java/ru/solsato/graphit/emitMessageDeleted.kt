/*
 * Forwards a message deletion event into WebSocketManager._messages through its suspending emit
 * call.
 */
package ru.solsato.graphit

suspend fun emitMessageDeleted(deleted: WsMessage.MessageDeleted) {
    WebSocketManager._messages.emit(deleted)
}
