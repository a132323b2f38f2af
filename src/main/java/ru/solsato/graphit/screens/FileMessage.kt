package ru.solsato.graphit.screens

/**
 * Defaults describe a file that has no local path yet.
 */
data class FileMessage(
    val id: String,
    val messageId: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,        // "application/pdf", "image/jpeg", etc.
    val downloadUrl: String,
    val isDownloaded: Boolean = false,
    val localPath: String? = null  // Путь к скачанному файлу
)
