/*
 * Holds the chat screen's state: its messages, loading status, upload and download progress, an
 * error, and which messages are selected.
 */
package ru.solsato.graphit

import ru.solsato.graphit.screens.DisplayMessage

data class ChatUiState(
    val messages: List<DisplayMessage> = emptyList(),
    val isLoading: Boolean = true,
    val isUploading: Boolean = false,
    val uploadProgress: Int = 0,
    val errorMessage: String? = null,
    val isSelectionMode: Boolean = false,
    val selectedMessages: Set<String> = emptySet(),
    val interlocutorAvatarUrl: String? = null,
    val downloadProgress: Int = 0
)
