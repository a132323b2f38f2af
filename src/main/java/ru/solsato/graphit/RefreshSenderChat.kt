/*
 * Refreshes the chat of a message sender by delegating to updateSingleChat.
 */
package ru.solsato.graphit

internal fun ChatsViewModel.refreshSenderChat(senderId: String) {
    updateSingleChat(senderId)
}
