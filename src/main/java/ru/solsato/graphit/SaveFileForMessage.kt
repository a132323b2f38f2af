/*
 * Stores one message-to-file mapping through FileStorage under the current interlocutorId.
 */
package ru.solsato.graphit

private fun ChatViewModel.saveFileForMessage(
    messageId: String,
    fileInfo: FileInfo
) {
    FileStorage.saveFileMap(
        context,
        interlocutorId,
        mapOf(messageId to fileInfo)
    )
}
