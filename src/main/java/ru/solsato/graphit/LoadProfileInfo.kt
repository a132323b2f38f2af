package ru.solsato.graphit

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

/** Loads user profile info: contact status, custom name, nickname. */
private fun loadProfileInfo(
    isOwnProfile: Boolean,
    sharedContactsViewModel: ContactsViewModel,
    userId: String,
    context: Context,
    isContact: MutableState<Boolean>,
    currentCustomName: MutableState<String?>,
    userNickname: MutableState<String>,
    userName: String
) {
    // Check contact status (only for other users)
    if (!isOwnProfile) {
        sharedContactsViewModel.isContact(userId) { isInContacts ->
            isContact.value = isInContacts
        }
        // Load custom name from SharedContactsViewModel
        val contact = sharedContactsViewModel.getContactFromCache(userId)
        // Set from the cache first, possibly to null. The server lookup below runs only on a cache
        // miss.
        currentCustomName.value = contact?.customName
        // If cache is empty, load from server
        if (contact == null) {
            sharedContactsViewModel.getContactInfo(userId) { contact ->
                currentCustomName.value = contact?.customName
            }
        }
    } else {
        // The own profile is never a contact and has no custom name.
        isContact.value = false
        currentCustomName.value = null
    }

    // Load user nickname from API
    val apiService = ApiService(context)
    // Runs for both the own profile and other profiles.
    apiService.getUserInfo(
        userId,
        { user ->
            userNickname.value = user.nickname
        },
        { error ->
            Log.e("Profile", "❌ Failed to get user info: $error")
            // Fallback built from the display name, e.g. "Chat User" becomes "@chatuser".
            userNickname.value = "@${userName.lowercase().replace(" ", "")}"
        }
    )
}

// Placeholder declaration: the profile issue joins it to loadProfileInfo.
internal fun loadProfile(
    isOwnProfile: Boolean,
    sharedContactsViewModel: ContactsViewModel,
    userId: String,
    context: Context,
    setIsContact: (Boolean) -> Unit,
    setCustomName: (String?) -> Unit,
    setAvatarUrl: (String) -> Unit,
    userName: String
): Unit = throw NotImplementedError("loadProfile")
