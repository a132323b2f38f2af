/*
 * Records one file's metadata, keyed by message_id, in the interlocutor's stored file map.
 */
package ru.solsato.graphit

fun ChatViewModel.saveFileMapEntry(fileInfo: FileInfo) {
    FileStorage.saveFileMap(
        context,
        interlocutorId,
        mapOf(fileInfo.message_id to fileInfo)
    )
}
