/*
 * Keeps the contacts screen state: a full contact list fetched through ApiService is cached in
 * allContacts, and a copy filtered by the search query is published in ContactsUiState along with
 * loading, error and add-contact-dialog flags. Contacts are fetched only after refreshContacts is
 * called. Successful add, remove and rename calls reload the list and report the contact id and
 * name through an optional callback. Results reach callers through onComplete/onResult lambdas,
 * not return values.
 */
package ru.solsato.graphit

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ContactsViewModel(context: Context) : ViewModel() {
    private val _uiState = MutableStateFlow(ContactsUiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Set to false when a load starts and to true when it ends, on success or on error, so it
     * means "the last load finished", not "loaded successfully".
     */
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized = _isInitialized.asStateFlow()

    private val api = ApiService(context)
    /**
     * Unfiltered cache behind search and the lookup methods; uiState.contacts holds only the
     * filtered view. It is replaced by a new list, never changed in place.
     */
    private var allContacts = listOf<Contact>()

    // Callback для обновления данных контакта
    private var onContactUpdatedCallback: ((String, String) -> Unit)? = null

    init {
        Log.d("ContactsVM", "🚀 Init - waiting for refreshContacts() call")
    }

    /**
     * Only one callback is kept; a later call replaces the earlier one.
     */
    fun setOnContactUpdatedCallback(callback: (String, String) -> Unit) {
        onContactUpdatedCallback = callback
    }

    /**
     * The query is stored before filtering so that loadContacts can reapply it. The match is
     * case-insensitive on displayName or contactNickname. For example, "an" keeps displayName
     * "Anna" and nickname "ivan". An empty query restores the whole cache, but a single space
     * still filters.
     */
    fun onSearchQueryChanged(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        val filtered = if (query.isNotEmpty()) {
            allContacts.filter {
                it.displayName.contains(query, ignoreCase = true) ||
                        it.contactNickname.contains(query, ignoreCase = true)
            }
        } else {
            allContacts
        }
        _uiState.update { it.copy(contacts = filtered) }
    }

    /** Opens the add-contact dialog for the pending user (the one selectUser picked), if any. */
    fun showAddContactDialog() {
        // With no pending user the flag is set to false, so any earlier true value is cleared.
        _uiState.update { it.copy(showAddContactDialog = it.pendingContactId != null) }
    }

    fun dismissAddContactDialog() {
        // Clears the pending id and name with the flag, so a later showAddContactDialog does not
        // reopen it for the same user.
        _uiState.update { it.copy(showAddContactDialog = false, pendingContactId = null, pendingContactName = null) }
    }

    fun refreshContacts() {
        Log.d("ContactsVM", "🔄 refreshContacts called")
        loadContacts()
    }

    /**
     * On success the order is: reload, notify the callback, then onComplete(true). loadContacts
     * starts its own coroutine, so onComplete can run before the new list arrives. On error
     * nothing is reloaded or notified.
     */
    fun addContactDirectly(contactId: String, customName: String, onComplete: (Boolean) -> Unit) {
        Log.d("ContactsVM", "Adding contact directly: id=$contactId, customName=$customName")

        viewModelScope.launch {
            api.addContact(
                contactUserId = contactId,
                customName = customName,
                onSuccess = {
                    Log.d("ContactsVM", "Contact added successfully")
                    loadContacts()  // Перезагружаем список контактов

                    // Сообщаем об изменении контакта
                    onContactUpdatedCallback?.invoke(contactId, customName)

                    onComplete(true)
                },
                onError = { error ->
                    Log.e("ContactsVM", "Error adding contact: $error")
                    onComplete(false)
                }
            )
        }
    }

    /**
     * Follows the same success and error flow as addContactDirectly; on error the cache stays as
     * it was.
     */
    fun removeContact(contactId: String, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            api.removeContact(
                contactId = contactId,
                onSuccess = {
                    loadContacts()  // Перезагружаем список контактов

                    // Сообщаем об удалении контакта (пустое имя)
                    onContactUpdatedCallback?.invoke(contactId, "")

                    onComplete(true)
                },
                onError = { error ->
                    Log.e("ContactsVM", "Error removing contact: $error")
                    onComplete(false)
                }
            )
        }
    }

    /**
     * The callback gets newName exactly as passed in, not a value read back from the server.
     */
    fun updateContactName(contactId: String, newName: String, onComplete: (Boolean) -> Unit) {
        Log.d("ContactsVM", "🔍 updateContactName called: contactId=$contactId, newName=$newName")
        viewModelScope.launch {
            api.updateContactName(
                contactId = contactId,
                customName = newName,
                onSuccess = {
                    Log.d("ContactsVM", "✅ updateContactName success")
                    loadContacts()  // Перезагружаем список контактов

                    // Сообщаем об изменении контакта
                    Log.d("ContactsVM", "📢 Calling onContactUpdatedCallback with $contactId, $newName")
                    onContactUpdatedCallback?.invoke(contactId, newName)

                    onComplete(true)
                },
                onError = { error ->
                    Log.e("ContactsVM", "Error updating contact name: $error")
                    onComplete(false)
                }
            )
        }
    }

    /**
     * An error is reported as false, the same as a negative answer.
     */
    fun isContact(userId: String, onResult: (Boolean) -> Unit) {
        Log.d("ContactsVM", "🔍 isContact called for userId: $userId")
        viewModelScope.launch {
            api.isContact(
                userId = userId,
                onSuccess = { result ->
                    Log.d("ContactsVM", "✅ isContact result: $result for userId: $userId")
                    onResult(result)
                },
                onError = { error ->
                    Log.e("ContactsVM", "❌ Error checking contact: $error")
                    onResult(false)
                }
            )
        }
    }

    /**
     * Looks only in memory and makes no network call. It returns null before the first load or
     * when the id is not in the list.
     */
    fun getContactFromCache(contactId: String): Contact? {
        return allContacts.find { it.contactId == contactId }
    }


    /**
     * Answers from the cache when it can; only on a cache miss does it ask the server.
     */
    fun getContactInfo(contactId: String, onResult: (Contact?) -> Unit) {
        viewModelScope.launch {
            // Сначала ищем в кэше
            val cachedContact = allContacts.find { it.contactId == contactId }
            if (cachedContact != null) {
                onResult(cachedContact)
                return@launch
            }

            // Если не найден в кэше, запрашиваем с сервера
            api.getContactInfo(
                contactId = contactId,
                onSuccess = { contact ->
                    // Добавляем в кэш если получили контакт
                    if (contact != null) {
                        // Drops any entry with the same id, then appends, so each id appears once.
                        // uiState.contacts is not updated here; the new entry shows only after the
                        // next search or load.
                        allContacts = allContacts.toMutableList().apply {
                            removeAll { it.contactId == contactId }
                            add(contact)
                        }
                    }
                    onResult(contact)
                },
                onError = { error ->
                    Log.e("ContactsVM", "Error getting contact info: $error")
                    onResult(null)
                }
            )
        }
    }

    private fun loadContacts() {
        viewModelScope.launch {
            // isLoading and isInitialized are reset before the request, so observers see the load
            // as in progress.
            _uiState.update { it.copy(isLoading = true) }
            _isInitialized.value = false

            // On success, isInitialized turns true only after the list has been filtered again, so
            // observers never see an unfiltered list as final.
            api.getContacts(
                onSuccess = { contacts ->
                    allContacts = contacts
                    _uiState.update {
                        // The full list is stored here, then filtered again by the current
                        // searchQuery in onSearchQueryChanged.
                        it.copy(
                            contacts = contacts,
                            isLoading = false,
                            errorMessage = null
                        )
                    }
                    onSearchQueryChanged(_uiState.value.searchQuery)
                    _isInitialized.value = true
                    Log.d("ContactsVM", "✅ Contacts loaded: ${contacts.size} contacts")
                },
                onError = { error ->
                    _uiState.update {
                        // On error the previous allContacts and visible list are kept, and only
                        // the message and flags change.
                        it.copy(
                            isLoading = false,
                            errorMessage = error
                        )
                    }
                    _isInitialized.value = true
                    Log.e("ContactsVM", "❌ Error loading contacts: $error")
                }
            )
        }
    }

    /** Remembers a user found by search as the pending contact (the chat with them opens too). */
    fun selectUser(user: User) {
        // Only first_name is kept as the pending name. The dialog is not opened here;
        // showAddContactDialog must follow.
        _uiState.update { it.copy(pendingContactId = user.id, pendingContactName = user.first_name) }
    }
}
