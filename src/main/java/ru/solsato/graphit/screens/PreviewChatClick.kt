/*
 * Click handler for a loaded chat row that passes the chat's user id and user name, along with the
 * navigation callback, to the view model.
 */
package ru.solsato.graphit.screens

import ru.solsato.graphit.ChatWithPreview
import ru.solsato.graphit.ChatsViewModel

internal class PreviewChatClick(
    private val viewModel: ChatsViewModel,
    private val item: ChatWithPreview,
    private val onChatClick: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.onChatClick(item.chat.user_id, item.chat.user_name, onChatClick)
    }
}
