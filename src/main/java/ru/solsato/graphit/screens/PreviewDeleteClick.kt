/*
 * Long-press handler for a loaded chat row that asks the view model to delete that chat.
 */
package ru.solsato.graphit.screens

import ru.solsato.graphit.ChatWithPreview
import ru.solsato.graphit.ChatsViewModel

internal class PreviewDeleteClick(
    private val viewModel: ChatsViewModel,
    private val item: ChatWithPreview,
) : () -> Unit {
    override fun invoke() {
        viewModel.onDeleteChatRequested(item.chat)
    }
}
