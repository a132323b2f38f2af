/*
 * Returns FileStorage's refreshed file-info map, keyed by string, for the current interlocutor.
 */
package ru.solsato.graphit

fun ChatViewModel.refreshFilePathsForChat(): Map<String, FileInfo> {
    return FileStorage.refreshFilePaths(context, interlocutorId)
}
