package ru.solsato.graphit.screens

import ru.solsato.graphit.FileInfo

/**
 * Wrapper class for messages to display in the chat.
 * 
 * @param id Message identifier
 * @param sender_id Sender identifier
 * @param receiver_id Receiver identifier
 * @param text Message text content
 * @param timestamp Message timestamp
 * @param is_read Whether the message has been read
 * @param fileInfo File information if this is a file message
 * @param status Current delivery status, if any
 */
data class DisplayMessage(
    val id: String,
    val sender_id: String,
    val receiver_id: String,
    val text: String,
    val timestamp: String,
    val is_read: Boolean,
    val fileInfo: FileInfo? = null,
    val status: MessageStatus? = null
)
