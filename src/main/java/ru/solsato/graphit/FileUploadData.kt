/*
 * Holds one uploaded file's identifiers, size and download URL; timestamp and mime_type default to
 * null.
 */
package ru.solsato.graphit

data class FileUploadData(
    val message_id: String,
    val file_id: String,
    val file_name: String,
    val file_size: Long,
    val download_url: String,
    val timestamp: String? = null,
    val mime_type: String? = null
)
