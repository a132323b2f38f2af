/*
 * Shows the contact list from ContactsViewModel's state: a search field, a button to add a pending
 * user, then a spinner, an empty or error text, or the list, and finally a logout button. Data
 * flows one way. The screen reads uiState and sends query changes, refreshes and add-contact
 * requests back to the view model. The list uses the lazy items overload that takes count, key,
 * contentType and itemContent, filled by this package's adapter classes. Each row is drawn by
 * ContactItem with a RoundAvatar.
 */
package ru.solsato.graphit.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.solsato.graphit.Contact
import ru.solsato.graphit.ContactsViewModel
import ru.solsato.graphit.ui.theme.graphAvatar
import ru.solsato.graphit.ui.theme.graphBackChats
import ru.solsato.graphit.ui.theme.graphGrayHeader

@Composable
fun ContactsScreen(
    onNavigateToChat: (userId: String, userName: String) -> Unit,
    onLogout: () -> Unit,
    contactsViewModel: ContactsViewModel
) {
    // Delegating with by means every read of uiState goes through the State, so this composable
    // recomposes whenever the view model emits.
    val uiState by contactsViewModel.uiState.collectAsState()
    // The list comes from the server each time the tab opens.
    LaunchedEffect(Unit) { contactsViewModel.refreshContacts() }

    Column(modifier = Modifier.fillMaxSize().background(graphBackChats)) {
        ContactsScreenSingletons.contactsTopBar()

        // Поиск по загруженным контактам
        TextField(
            value = uiState.searchQuery,
            onValueChange = { contactsViewModel.onSearchQueryChanged(it) },
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            placeholder = { Text("Поиск", color = Color.White.copy(alpha = 0.5f)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = Color.White.copy(alpha = 0.5f)) },
            singleLine = true,
            shape = RoundedCornerShape(25.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = graphGrayHeader,
                unfocusedContainerColor = graphGrayHeader,
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )

        // A user picked in the chats search who is not a contact yet can be added from here.
        val pendingId = uiState.pendingContactId
        // The add button appears only while a pending id is set and the cache has no contact with
        // that id. For example, picking a user who is already a contact shows no button.
        if (pendingId != null && contactsViewModel.getContactFromCache(pendingId) == null) {
            TextButton(
                onClick = { contactsViewModel.showAddContactDialog() },
                modifier = Modifier.fillMaxWidth(),
                content = ProfileScreenSingletons.addContactContent
            )
        }

        // weight(1f) takes the height left over after the search field and the optional button,
        // which keeps the logout button at the bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            when {
                // The spinner appears only while the list is empty. A refresh over contacts
                // already loaded keeps the list on screen.
                uiState.isLoading && uiState.contacts.isEmpty() -> CircularProgressIndicator(color = Color.White)
                // An error message, when set, replaces the empty-list text. An error that arrives
                // while contacts are present is not shown in this box.
                uiState.contacts.isEmpty() -> Text(
                    text = uiState.errorMessage ?: "Контактов пока нет",
                    color = Color(0xFF8E8E93)
                )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // contactId is the key, so it must be unique within the list; a duplicate key
                    // makes LazyColumn throw. The key and itemContent casts are unchecked.
                    val contacts = uiState.contacts
                    // The items(list, key) call spelled out with the adapters in this package.
                    @Suppress("UNCHECKED_CAST")
                    items(
                        count = contacts.size,
                        key = ContactsKeyAt({ (it as Contact).contactId }, contacts) as (Int) -> Any,
                        contentType = ContactsContentTypeAt(ContactsDefaultContentType, contacts),
                        itemContent = ContactsItemContent(contacts, onNavigateToChat) as @Composable LazyItemScope.(Int) -> Unit
                    )
                }
            }
        }

        // Logout only calls onLogout; the screen clears no state itself.
        TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
            Text("Выйти", color = Color(0xFFEF5350), fontSize = 16.sp)
        }
    }

    // onSave sends the pending id and the entered name to addContactDirectly with an empty
    // completion. If pendingContactId is null by then, nothing is sent.
    if (uiState.showAddContactDialog) {
        ContactNameDialog(
            initialName = uiState.pendingContactName ?: "",
            onSave = { name -> uiState.pendingContactId?.let { contactsViewModel.addContactDirectly(it, name) { } } },
            onDismiss = { contactsViewModel.dismissAddContactDialog() }
        )
    }
}

@Composable
fun ContactItem(contact: Contact, onClick: () -> Unit) {
    // The whole row, padding included, is the click target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A 48 dp avatar, so its initial letter is 48 / 2.5 = 19.2 sp.
        RoundAvatar(url = contact.avatar_url, name = contact.displayName, size = 48)
        Spacer(modifier = Modifier.width(12.dp))
        Column {
            Text(text = contact.displayName, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            Text(text = contact.contactNickname, color = Color(0xFF8E8E93), fontSize = 14.sp)
        }
    }
}

/** A round avatar: the image when a URL is set, else the name's first letter. */
@Composable
internal fun RoundAvatar(url: String?, name: String, size: Int, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, then size, circle clip and background, so an outer
    // padding stays outside the circle.
    Box(
        modifier = modifier.size(size.dp).clip(CircleShape).background(graphAvatar),
        contentAlignment = Alignment.Center
    ) {
        // An empty URL counts as absent, the same as null.
        if (!url.isNullOrEmpty()) {
            AsyncImage(model = url, contentDescription = name, modifier = Modifier.size(size.dp), contentScale = ContentScale.Crop)
        } else {
            // The letter scales with the avatar, at size / 2.5 sp; for example, 40 gives 16 sp. An
            // empty name shows no letter.
            Text(text = name.take(1).uppercase(), color = Color.White, fontSize = (size / 2.5).sp)
        }
    }
}
