package ru.solsato.graphit

import android.content.Context
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class ChatsUiState(
    val chats: List<ChatWithPreview> = emptyList(),
    val isLoading: Boolean = false,
    val searchQuery: String = "",
    val isSearching: Boolean = false,
    val searchResults: List<User> = emptyList(),
    val showDeleteDialog: Boolean = false,
    val selectedChat: Chat? = null,
    val isDeleting: Boolean = false
)

// Placeholder declaration: the chats list issue replaces every body.
class ChatsViewModel(val context: Context) : ViewModel() {
    val api = ApiService(context)
    val myUserId: String? get() = ApiService.getCurrentUserId()
    val customNames = mutableMapOf<String, String>()
    val chatsList = mutableListOf<ChatWithPreview>()
    val _uiState = MutableStateFlow(ChatsUiState())
    val uiState: StateFlow<ChatsUiState> = _uiState

    suspend fun loadFileForMessage(messageId: String, senderId: String): Unit = throw NotImplementedError("loadFileForMessage")
    fun truncateText(text: String, maxLength: Int): String = throw NotImplementedError("truncateText")
    fun updateChatPreviewText(userId: String, preview: String, timestamp: String): Unit = throw NotImplementedError("preview")
    suspend fun loadLastMessageForChatWithLocalUnread(chat: Chat): ChatWithPreview = throw NotImplementedError("last")
    fun loadChatsWithPreview() {}
    fun onDismissDeleteDialog(): Unit = throw NotImplementedError("dismiss")
    fun updateSingleChat(userId: String): Unit = throw NotImplementedError("updateSingleChat")
    suspend fun loadFile(message: WsMessage.NewMessageV2): FileInfo? = throw NotImplementedError("loadFile")
    fun initializeCustomNames(contacts: List<Contact>) {}
    fun refreshChats() {}
    fun handleNewMessage(message: WsMessage.NewMessage): Unit = throw NotImplementedError("ws")
    fun handleNewMessageV2(message: WsMessage.NewMessageV2): Unit = throw NotImplementedError("ws")
    fun updateAvatarInCache(userId: String, avatarUrl: String): Unit = throw NotImplementedError("ws")
    fun handleMessageRead(message: WsMessage.MessageRead): Unit = throw NotImplementedError("ws")
    fun handleChatDeleted(message: WsMessage.ChatDeleted): Unit = throw NotImplementedError("ws")
    fun onSearchQueryChanged(query: String): Unit = throw NotImplementedError("search")
    fun deleteChat(): Unit = throw NotImplementedError("deleteChat")
    fun onChatClick(userId: String, userName: String, navigate: (String, String) -> Unit): Unit = throw NotImplementedError("click")
    fun onDeleteChatRequested(chat: Chat): Unit = throw NotImplementedError("delete")
    fun removeEmptyChat(userId: String): Unit = throw NotImplementedError("removeEmptyChat")
    fun markChatAsRead(userId: String): Unit = throw NotImplementedError("markChatAsRead")
    fun updateCustomName(contactId: String, newName: String) {}
}
