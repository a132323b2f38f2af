/*
 * Holds one conversation summary keyed by the other user's id, with a preview of the last message
 * and an unread count.
 */
package ru.solsato.graphit

data class Chat(
    val user_id: String,
    val user_name: String,
    val last_message: String,
    val last_message_time: String,
    val unread_count: Int,
    val last_message_id: String? = null,
    val last_message_sender_id: String? = null,
    val last_message_is_file: Boolean = false,
    val last_message_is_read: Boolean = false,
    val custom_name: String? = null,
    val avatar_url: String? = null
) {
    /**
     * Uses custom_name when it is set, otherwise user_name.
     */
    val displayName: String
        get() = custom_name ?: user_name
}
