package ru.solsato.graphit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Loads custom name for [userId] from cache or API. */
internal fun loadCustomName(
    sharedContactsViewModel: ContactsViewModel,
    userId: String,
    contactsInitialized: State<Boolean>,
    customName: MutableState<String?>
) {
    // Reads the cache only once contacts are initialized. Otherwise getContactInfo sets the value
    // in its callback.
    if (contactsInitialized.value) {
        val cachedContact = sharedContactsViewModel.getContactFromCache(userId)
        customName.value = cachedContact?.customName
    } else {
        sharedContactsViewModel.getContactInfo(userId) { contact ->
            customName.value = contact?.customName
        }
    }
}
