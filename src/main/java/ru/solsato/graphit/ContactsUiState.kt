/*
 * Holds the contacts screen state: the loaded list, loading flag, search text, error and
 * add-contact dialog data.
 */
package ru.solsato.graphit

data class ContactsUiState(
    val contacts: List<Contact> = emptyList(),
    val isLoading: Boolean = true,
    val searchQuery: String = "",
    val errorMessage: String? = null,
    // Состояния для диалога добавления контакта
    val showAddContactDialog: Boolean = false,
    val pendingContactId: String? = null,
    val pendingContactName: String? = null
)
