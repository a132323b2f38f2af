/*
 * Passes a call answer to WebSocketManager._messages by suspending until its emit call returns.
 */
package ru.solsato.graphit

suspend fun emitCallAnswer(answer: WsMessage.CallAnswer) {
    WebSocketManager._messages.emit(answer)
}
