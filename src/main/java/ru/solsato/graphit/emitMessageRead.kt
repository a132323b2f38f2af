/*
 * Puts a message-read event onto WebSocketManager._messages, suspending until the emit call
 * returns.
 */
package ru.solsato.graphit

suspend fun emitMessageRead(read: WsMessage.MessageRead) {
    WebSocketManager._messages.emit(read)
}
