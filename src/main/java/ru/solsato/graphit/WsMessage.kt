/*
 * Defines the fixed set of WebSocket event shapes as immutable data classes: chat messages in
 * plain and encrypted form, typing, presence and read receipts, call signalling, avatar changes
 * and deletions. Because the parent is sealed, a `when` over it can cover every case without an
 * else branch, and adding a subclass makes such `when` expressions incomplete.
 */
package ru.solsato.graphit

// Типы WebSocket сообщений
sealed class WsMessage {
    data class NewMessage(
        val messageId: String,
        val senderId: String,
        val receiverId: String,
        val text: String,
        val timestamp: String
    ) : WsMessage()

    /**
     * Same routing fields as NewMessage, but the body arrives as encryptedData with a separate
     * encryptedKey instead of plain text.
     */
    data class NewMessageV2(
        val messageId: String,
        val senderId: String,
        val receiverId: String,
        val encryptedData: String,
        val encryptedKey: String,
        val timestamp: String
    ) : WsMessage()

    data class Typing(val userId: String, val chatWith: String, val typing: Boolean) : WsMessage()
    data class UserOnline(val userId: String, val online: Boolean) : WsMessage()
    data class MessageRead(val messageId: String, val readerId: String, val senderId: String) : WsMessage()
    data class Error(val message: String) : WsMessage()
    data class CallIncoming(val callId: String, val from: String, val fromName: String) : WsMessage()
    data class CallAccept(val callId: String, val from: String, val to: String) : WsMessage()
    data class CallReject(val callId: String, val from: String, val to: String) : WsMessage()
    data class CallOffer(val callId: String, val from: String, val to: String, val sdp: String) : WsMessage()
    data class CallAnswer(val callId: String, val from: String, val to: String, val sdp: String) : WsMessage()
    /**
     * sdpMid and sdpMlineIndex follow WebRTC ICE candidate fields, identifying which media section
     * the candidate belongs to.
     */
    data class IceCandidate(val callId: String, val from: String, val to: String, val candidate: String, val sdpMid: String, val sdpMlineIndex: Int) : WsMessage()
    data class CallHangup(val callId: String, val from: String, val to: String) : WsMessage()
    data class AvatarUpdated(val userId: String, val avatarUrl: String) : WsMessage()
    data class ChatDeleted(val chatId: String, val deletedBy: String) : WsMessage()

    /**
     * One event can remove several messages in a chat; the list is not checked for emptiness or
     * duplicates.
     */
    data class MessageDeleted(val messageIds: List<String>, val chatId: String, val deletedBy: String) : WsMessage()
}
