/*
 * Carries one contact entry of a user, with optional custom name and avatar.
 */
package ru.solsato.graphit

data class Contact(
    val id: Int,
    val userId: String,
    val contactId: String,
    val contactName: String,
    val contactNickname: String,
    val contactCreatedAt: String,
    val createdAt: String,
    val updatedAt: String,
    val customName: String? = null,
    val avatar_url: String? = null
) {
    /**
     * Prefers customName whenever it is non-null; only a null customName falls back to
     * contactName.
     */
    val displayName: String
        get() = customName ?: contactName
}
