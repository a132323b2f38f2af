package ru.solsato.graphit

import ru.solsato.graphit.screens.DisplayMessage

suspend fun saveNewMessage(
    viewModel: ChatsViewModel,
    data: WsMessage.NewMessage,
    hasAttachment: Boolean,
    existingPreviewText: String
) {
    // Attachment messages are saved straight from the socket payload, and the file is then loaded
    // separately. Text messages are first reloaded in full from the server.
    if (hasAttachment) {
        // ✅ Сообщение с файлом/голосовым - сохраняем и загружаем файл
        val message = DisplayMessage(
            data.messageId,
            data.senderId,
            data.receiverId,
            data.text,
            data.timestamp,
            false,
            null
        )

        MessageStorage.saveMyMessage(viewModel.context, message)
        viewModel.loadFileForMessage(data.messageId, data.senderId)
    } else {
        // ✅ Текстовое сообщение - загружаем полную версию с сервера
        val fullMessage = viewModel.loadFullMessage(
            senderId = data.senderId,
            messageId = data.messageId,
            currentPrivateKey = SessionManager.getPrivateKey() ?: return
        )
        // If the full message cannot be loaded, nothing is saved and the preview stays unchanged.
        if (fullMessage != null) {
            // An open chat may have stored it as read already; that read state is kept.
            val cleanMessage = fullMessage.copy(
                is_read = MessageStorage.getMessageById(viewModel.context, data.messageId)?.is_read ?: false
            )
            MessageStorage.saveMyMessage(viewModel.context, cleanMessage)

            // ✅ Обновляем preview сразу для текстовых сообщений
            val prefix = if (data.senderId == viewModel.myUserId) {
                "Вы: "
            } else {
                ""
            }

            // The preview is the text cut by truncateText to 50, with "Вы: " in front for the
            // user's own messages.
            val truncated = prefix + viewModel.truncateText(fullMessage.text, 50)
            // The preview is skipped when it already matches.
            if (truncated != existingPreviewText) {
                viewModel.updateChatPreviewText(data.senderId, truncated, data.timestamp)
            }
        }
    }
}
