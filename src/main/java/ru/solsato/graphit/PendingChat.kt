package ru.solsato.graphit

/**
 * timestamp is stored as a String, so ordering depends on its text format.
 */
data class PendingChat(
    val userId: String,
    val userName: String,
    val lastMessage: String,
    val timestamp: String,
    val messageId: String,
    val isFile: Boolean,
    val senderId: String
)
