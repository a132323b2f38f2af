/*
 * Builds ChatViewModel instances for a ViewModelProvider, passing the context, interlocutor id and
 * name, and two deletion callbacks that default to no-ops.
 */
package ru.solsato.graphit

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ChatViewModelFactory(
    private val context: Context,
    private val interlocutorId: String,
    private val interlocutorName: String,
    private val onChatDeleted: () -> Unit = {},
    private val onMessageDeleted: () -> Unit = {}
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts any supertype of ChatViewModel, so the unchecked cast to T
        // holds.
        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            return ChatViewModel(
                context, interlocutorId, interlocutorName,
                onChatDeleted, onMessageDeleted
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
