/*
 * Click handler for a search result that opens the chat with the user's id and shown name, then
 * clears the search query.
 */
package ru.solsato.graphit.screens

import ru.solsato.graphit.ChatsViewModel
import ru.solsato.graphit.User

internal class SearchResultClick(
    private val onChatClick: (String, String) -> Unit,
    private val user: User,
    private val displayName: String,
    private val viewModel: ChatsViewModel,
) : () -> Unit {
    override fun invoke() {
        onChatClick(user.id, displayName)
        viewModel.onSearchQueryChanged("")
    }
}
