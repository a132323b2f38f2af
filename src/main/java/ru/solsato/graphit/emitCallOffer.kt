/*
 * Passes a call offer to WebSocketManager._messages, suspending the caller for the emit call.
 */
package ru.solsato.graphit

suspend fun emitCallOffer(offer: WsMessage.CallOffer) {
    WebSocketManager._messages.emit(offer)
}
