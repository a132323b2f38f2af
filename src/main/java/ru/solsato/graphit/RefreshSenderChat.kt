package ru.solsato.graphit

/**
 * This only delegates to updateSingleChat with the sender's id.
 */
private fun ChatsViewModel.refreshSenderChat(senderId: String) {
    updateSingleChat(senderId)
}
