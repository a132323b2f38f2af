package ru.solsato.graphit

import android.util.Log

import androidx.compose.runtime.State

/** Initializes custom names in [chatsViewModel] when contacts are ready. */
internal fun initCustomNamesWhenReady(
    contacts: List<Contact>,
    chatsViewModel: ChatsViewModel,
    contactsInitialized: State<Boolean>
) {
    // Skipped, not deferred, while contacts are uninitialized. Call again once the flag turns
    // true.
    if (contactsInitialized.value) {
        Log.d("MainActivity", "📢 Initializing custom names from ${contacts.size} contacts")
        chatsViewModel.initializeCustomNames(contacts)
    }
}
