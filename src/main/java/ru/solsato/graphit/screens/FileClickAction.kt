/*
 * Wraps a ChatViewModel as a (FileInfo) -> Unit callback that passes each clicked file to
 * onFileClick.
 */
package ru.solsato.graphit.screens

import ru.solsato.graphit.ChatViewModel
import ru.solsato.graphit.FileInfo

internal class FileClickAction(private val viewModel: ChatViewModel) : (FileInfo) -> Unit {
    override fun invoke(file: FileInfo) {
        viewModel.onFileClick(file)
    }
}
