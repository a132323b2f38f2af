/*
 * Pairs a Chat with preview text and timestamp; read state, sender check and name are read live
 * from the wrapped chat.
 */
package ru.solsato.graphit

data class ChatWithPreview(
    val chat: Chat,
    val previewText: String,
    val timestamp: String,
    val isLoading: Boolean = false,
    val error: String? = null
) {
    val isLastMessageRead: Boolean get() = chat.last_message_is_read
    val isLastMessageFromMe: Boolean get() = chat.last_message_sender_id == ApiService.currentUserId
    val displayName: String get() = chat.displayName
}
