/*
 * Handles a failed chat deletion: logs the error, closes the delete dialog, then clears the
 * deleting flag in the UI state.
 */
package ru.solsato.graphit

import android.util.Log
import kotlinx.coroutines.flow.update

fun onChatDeleteError(viewModel: ChatsViewModel, error: String) {
    Log.e("ChatsVM", "Ошибка удаления: $error")

    // Закрываем диалог если была ошибка
    viewModel.onDismissDeleteDialog()

    viewModel._uiState.update {
        it.copy(isDeleting = false)
    }
}
