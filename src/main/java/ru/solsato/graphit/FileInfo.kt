/*
 * Holds one message attachment's metadata, mapped by Gson to and from JSON keys matching these
 * property names.
 */
package ru.solsato.graphit

import com.google.gson.annotations.SerializedName

/**
 * Omitted optional values become empty or null, but is_encrypted defaults to true.
 */
data class FileInfo(
    val id: String,
    val message_id: String,
    val file_name: String,
    val file_size: Long,
    val mime_type: String,
    val download_url: String,
    val uploaded_at: String,
    val sender_id: String = "",
    val receiver_id: String = "",
    val localPath: String? = null,
    val encrypted_aes_key: String? = null,
    val is_encrypted: Boolean = true,
    @SerializedName("thumbnailPath") val thumbnailPath: String? = null
)
