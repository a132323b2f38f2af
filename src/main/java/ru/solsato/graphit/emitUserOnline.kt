/*
 * Sends a user-online event into WebSocketManager._messages through the same suspending emit path.
 */
package ru.solsato.graphit

suspend fun emitUserOnline(online: WsMessage.UserOnline) {
    WebSocketManager._messages.emit(online)
}
