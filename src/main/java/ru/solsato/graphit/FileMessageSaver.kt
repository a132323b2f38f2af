/*
 * Passes an already built DisplayMessage and the view model's context to
 * MessageStorage.saveMyMessage when run() is called.
 */
package ru.solsato.graphit

import ru.solsato.graphit.screens.DisplayMessage

/**
 * Сохраняет файловое сообщение в локальное хранилище.
 */
class FileMessageSaver(
    private val model: ChatViewModel,
    private val fileMessage: DisplayMessage
) {
    fun run() {
        MessageStorage.saveMyMessage(model.context, fileMessage)
    }
}
