package ru.solsato.graphit

import androidx.compose.runtime.MutableState

/** Observes contact updates and refreshes [customName] when [userId] changes. */
internal fun observeContactUpdates(
    sharedContactsViewModel: ContactsViewModel,
    userId: String,
    customName: MutableState<String?>
) {
    sharedContactsViewModel.setOnContactUpdatedCallback { updatedUserId, updatedCustomName ->
        if (updatedUserId == userId) {
            // An empty name in an update means no custom name, so it is stored as null.
            customName.value = updatedCustomName.ifEmpty { null }
        }
    }
}
