/*
 * Draws one search-result row by its index. The shown name comes from the contact cache when
 * possible, and the click handler is remembered so that it is rebuilt only when the callback,
 * user, name or view model changes.
 */
package ru.solsato.graphit.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.solsato.graphit.ChatsViewModel
import ru.solsato.graphit.ContactsViewModel
import ru.solsato.graphit.User

internal class UsersItemContent(
    private val items: List<User>,
    private val contactsViewModel: ContactsViewModel,
    private val onChatClick: (String, String) -> Unit,
    private val viewModel: ChatsViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val user = items[index]
        val contact = contactsViewModel.getContactFromCache(user.id)
        // If there is no cached contact or its custom name is null, the user's first name is shown
        // instead.
        val displayName = contact?.customName ?: user.first_name
        SearchResultItem(
            user = user,
            displayName = displayName,
            onClick = remember(onChatClick, user, displayName, viewModel) {
                SearchResultClick(onChatClick, user, displayName, viewModel)
            },
        )
    }
}
