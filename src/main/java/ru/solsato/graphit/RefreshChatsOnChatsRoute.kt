package ru.solsato.graphit

import android.util.Log

import androidx.compose.runtime.State

import ru.solsato.graphit.navigation.Route

/** Refreshes chat list when navigating to the chats route. */
internal fun refreshChatsOnChatsRoute(chatsViewModel: ChatsViewModel, currentRoute: State<String?>) {
    // Refreshes only on the chats route. Other routes leave the list untouched.
    if (currentRoute.value == Route.Chats.route) {
        Log.d("MainActivity", "🔄 Returning to chats screen, refreshing...")
        chatsViewModel.refreshChats()
    }
}
