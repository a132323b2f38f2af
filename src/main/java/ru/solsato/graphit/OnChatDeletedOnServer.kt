package ru.solsato.graphit

import android.util.Log
import kotlinx.coroutines.flow.update

fun onChatDeletedOnServer(viewModel: ChatsViewModel, chat: Chat) {
    Log.d("ChatsVM", "Чат удалён на сервере")

    // Удаляем чат из списка
    val removed = viewModel.chatsList.removeAll { it.chat.user_id == chat.user_id }
    // Only emits a new UI list when a chat was actually removed, avoiding a redundant state
    // update.
    if (removed) {
        viewModel._uiState.update {
            it.copy(chats = viewModel.chatsList.toList())
        }
    }

    // Удаляем локальные сообщения
    MessageStorage.clearChatWithUser(viewModel.context, chat.user_id)

    // Удаляем ВСЕ файлы чата с этим пользователем
    FileStorage.clearChatFiles(viewModel.context, viewModel.myUserId ?: "", chat.user_id)

    // Обновляем preview
    viewModel.loadChatsWithPreview()

    // Закрываем диалог удаления после подтверждения сервера
    viewModel.onDismissDeleteDialog()

    // The waiting flag is cleared last, after storage, preview and dialog cleanup are done.
    viewModel._uiState.update {
        it.copy(isDeleting = false)
    }
}
