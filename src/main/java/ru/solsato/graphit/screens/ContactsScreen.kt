package ru.solsato.graphit.screens

import androidx.compose.runtime.Composable
import ru.solsato.graphit.Contact
import ru.solsato.graphit.ContactsViewModel

// Placeholder declaration: the contacts issue writes the screen.
@Composable
fun ContactsScreen(
    onNavigateToChat: (userId: String, userName: String) -> Unit,
    onLogout: () -> Unit,
    contactsViewModel: ContactsViewModel
) {
}

@Composable
fun ContactItem(contact: Contact, onClick: () -> Unit) {
}
