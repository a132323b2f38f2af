/*
 * Puts a typing event onto WebSocketManager._messages, suspending until the emit call returns.
 */
package ru.solsato.graphit

suspend fun emitTyping(typing: WsMessage.Typing) {
    WebSocketManager._messages.emit(typing)
}
