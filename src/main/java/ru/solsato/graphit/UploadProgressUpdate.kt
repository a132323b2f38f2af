/*
 * Reducer returning a ChatUiState copy with only uploadProgress replaced.
 */
package ru.solsato.graphit

class UploadProgressUpdate(private val progress: Int) : (ChatUiState) -> ChatUiState {
    override fun invoke(
        state: ChatUiState
    ): ChatUiState {
        return state.copy(uploadProgress = progress)
    }
}
