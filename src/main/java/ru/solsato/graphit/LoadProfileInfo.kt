package ru.solsato.graphit

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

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
            profileFirstName.value = user.first_name
        },
        { error ->
            Log.e("Profile", "❌ Failed to get user info: $error")
            // Fallback built from the display name, e.g. "Chat User" becomes "@chatuser".
            userNickname.value = "@${userName.lowercase().replace(" ", "")}"
        }
    )
}

/** The nickname of the profile on screen: loadProfile has loadProfileInfo fill it, ProfileScreen shows it. */
internal val profileNickname = mutableStateOf("")

/** The first name of the profile on screen, shown where the user is not a named contact. */
internal val profileFirstName = mutableStateOf("")

/** The name a profile shows and hands on to the chat it opens: the custom name, else the first name. */
internal fun profileDisplayName(customName: String?, userName: String) = customName ?: profileFirstName.value.ifEmpty { userName }

/** A MutableState whose writes go to [onSet], so loadProfileInfo can fill the caller's setters. */
private class SetterState<T>(initial: T, private val onSet: (T) -> Unit) : MutableState<T> {
    override var value: T = initial
        set(v) { field = v; onSet(v) }
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}

/** Loads the profile info (see loadProfileInfo) and the user's avatar URL ("" when none). */
internal fun loadProfile(
    isOwnProfile: Boolean,
    sharedContactsViewModel: ContactsViewModel,
    userId: String,
    context: Context,
    setIsContact: (Boolean) -> Unit,
    setCustomName: (String?) -> Unit,
    setAvatarUrl: (String) -> Unit,
    userName: String
) {
    profileNickname.value = ""
    profileFirstName.value = ""
    loadProfileInfo(
        isOwnProfile = isOwnProfile,
        sharedContactsViewModel = sharedContactsViewModel,
        userId = userId,
        context = context,
        isContact = SetterState(false, setIsContact),
        currentCustomName = SetterState(null, setCustomName),
        userNickname = profileNickname,
        userName = userName
    )
    ApiService(context).getUserAvatarUrl(
        userId,
        onSuccess = { url -> setAvatarUrl(url ?: "") },
        onError = { error -> Log.e("Profile", "❌ Failed to get avatar: $error") }
    )
}
