package ru.solsato.graphit.screens

/**
 * Enum representing the delivery status of a message.
 */
enum class MessageStatus {
    /** Message not yet sent */
    PENDING,
    /** Message sent */
    SENT,
    /** Message delivered */
    DELIVERED,
    /** Message read */
    READ,
    /** Message failed to send */
    FAILED
}
