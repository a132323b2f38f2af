/*
 * Holds the state of the chat list screen. Rows live in the mutable chatsList, and each change to
 * them goes through publishChats, which re-sorts the list and pushes an immutable copy into
 * _uiState next to the search, delete-dialog and loading flags. Rows arrive from two places: full
 * server reloads in loadChatsWithPreview and updateSingleChat, and socket events passed to the
 * handle* methods by the collector started in init. The matching MessageStorage, FileStorage and
 * PendingChatsStorage entries are updated next to the row changes. Custom contact names are kept
 * in customNames and copied into every row whenever the names change.
 */
package ru.solsato.graphit

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One immutable snapshot for the screen; isSearching is true exactly while searchQuery is
 * non-blank, and selectedChat is set by onDeleteChatRequested and cleared by
 * onDismissDeleteDialog.
 */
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

/**
 * The chat list: server chats with decrypted previews plus pending chats not yet on the server,
 * newest first, kept live by the socket collector started in init.
 */
class ChatsViewModel(val context: Context) : ViewModel() {
    val api = ApiService(context)
    /**
     * A getter, so it is read again on each access and follows the current login; it is null when
     * no user id is available.
     */
    val myUserId: String? get() = ApiService.getCurrentUserId()
    /**
     * Maps contactId to a custom name; only non-empty names are stored.
     */
    val customNames = mutableMapOf<String, String>()
    /**
     * The backing list; after changing it, call publishChats, or the UI keeps showing the last
     * published copy.
     */
    val chatsList = mutableListOf<ChatWithPreview>()
    val _uiState = MutableStateFlow(ChatsUiState())
    val uiState: StateFlow<ChatsUiState> = _uiState
    /**
     * Only the newest reload's job is kept; a new server answer cancels the previous one, so a
     * slower earlier load stops instead of rebuilding the list after it.
     */
    private var loadJob: Job? = null

    init {
        // Runs for the ViewModel's lifetime in viewModelScope; the collector gets this instance to
        // call back into.
        viewModelScope.launch { WebSocketManager.messages.collect(ChatsWebSocketMessageCollector(this@ChatsViewModel)) }
    }

    /** Publishes a newest-first copy of chatsList. */
    private fun publishChats() {
        chatsList.sortWith(ChatWithPreviewTimestampComparator())
        // toList publishes a copy, so later in-place edits to chatsList do not alter the list the
        // UI already holds.
        _uiState.update { it.copy(chats = chatsList.toList()) }
    }

    private fun updateRow(userId: String, change: (ChatWithPreview) -> ChatWithPreview) {
        val index = chatsList.indexOfFirst { it.chat.user_id == userId }
        // An unknown userId changes nothing and publishes nothing.
        if (index == -1) return
        chatsList[index] = change(chatsList[index])
        publishChats()
    }

    suspend fun loadFileForMessage(messageId: String, senderId: String) {
        // saveNewMessage stores the message first, so its receiver and time are known here.
        val stored = MessageStorage.getMessageById(context, messageId) ?: return
        // Builds a V2 message with empty encrypted fields, the same shape handleNewMessageV2
        // routes to processNewMessageFile; if the message is not stored, this returns without
        // doing anything.
        processNewMessageFile(WsMessage.NewMessageV2(messageId, senderId, stored.receiver_id, "", "", stored.timestamp))
    }

    /**
     * Example: 60 chars with maxLength 50 gives the first 50 plus "...", 53 chars in all; exactly
     * 50 chars stay unchanged.
     */
    fun truncateText(text: String, maxLength: Int): String =
        if (text.length > maxLength) text.take(maxLength) + "..." else text

    /**
     * Writes the same timestamp into both the row and chat.last_message_time.
     */
    fun updateChatPreviewText(userId: String, preview: String, timestamp: String) =
        updateRow(userId) { it.copy(chat = it.chat.copy(last_message_time = timestamp), previewText = preview, timestamp = timestamp) }

    suspend fun loadLastMessageForChatWithLocalUnread(chat: Chat): ChatWithPreview = LastMessageLoader(this, chat)()

    fun loadChatsWithPreview() {
        if (!ApiService.hasActiveSession()) return
        // isLoading stays true until the success coroutine finishes or the error callback runs.
        _uiState.update { it.copy(isLoading = true) }
        api.getChats(
            onSuccess = { serverChats ->
                loadJob?.cancel()
                loadJob = viewModelScope.launch {
                    // The server's read state of my messages reaches the store the rows are read from.
                    serverChats.filter { it.last_message_sender_id == myUserId && it.last_message_is_read }
                        .forEach { MessageStorage.markMessagesFromMeAsRead(context, it.user_id) }
                    val loaded = loadChatsWithPreviewAsync(this, serverChats)
                    // Chats whose first message the server does not list yet.
                    val pending = PendingChatsStorage.getPendingChats(context)
                        .filter { p -> p.senderId == myUserId && serverChats.none { it.user_id == p.userId } }
                        .map { p ->
                            val chat = Chat(p.userId, p.userName, p.lastMessage, p.timestamp, 0, p.messageId, p.senderId, p.isFile,
                                custom_name = customNames[p.userId])
                            // Unread count 0 in the Chat above, and a 50-char preview marked as my
                            // own message.
                            ChatWithPreview(chat, "Вы: ${truncateText(p.lastMessage, 50)}", p.timestamp)
                        }
                    // Clearing and refilling replaces the whole list, so rows added by earlier
                    // socket events are dropped unless the server or pending store has them.
                    chatsList.clear()
                    chatsList.addAll(loaded + pending)
                    publishChats()
                    // If a newer answer cancelled this job first, that newer job clears the flag.
                    _uiState.update { it.copy(isLoading = false) }
                }
            },
            onError = { error ->
                Log.e("ChatsVM", "Error loading chats: $error")
                _uiState.update { it.copy(isLoading = false) }
            }
        )
    }

    fun onDismissDeleteDialog() = _uiState.update { it.copy(showDeleteDialog = false, selectedChat = null) }

    /** Reloads one chat's row from the server, adding it when the list does not have it yet. */
    fun updateSingleChat(userId: String) {
        // Fetches the full list and keeps only the matching chat; if the server does not list it,
        // nothing changes.
        api.getChats(
            onSuccess = { chats ->
                chats.find { it.user_id == userId }?.let { chat ->
                    viewModelScope.launch {
                        val row = loadLastMessageForChatWithLocalUnread(chat)
                        // Removing before adding keeps one row per user; publishChats then moves
                        // the row to its sorted place.
                        chatsList.removeAll { it.chat.user_id == userId }
                        chatsList.add(row)
                        publishChats()
                    }
                }
            },
            onError = { error -> Log.e("ChatsVM", "Error updating chat $userId: $error") }
        )
    }

    suspend fun loadFile(message: WsMessage.NewMessageV2): FileInfo? = fetchFileInfo(message)

    fun initializeCustomNames(contacts: List<Contact>) {
        customNames.clear()
        // Null and empty names are skipped, and the old map is cleared first, so removed contacts
        // lose their names.
        contacts.forEach { contact -> contact.customName?.takeIf { it.isNotEmpty() }?.let { customNames[contact.contactId] = it } }
        applyCustomNames()
    }

    private fun applyCustomNames() {
        // Rows without an entry get custom_name null, which clears a stale name.
        chatsList.replaceAll { it.copy(chat = it.chat.copy(custom_name = customNames[it.chat.user_id])) }
        publishChats()
    }

    fun refreshChats() = loadChatsWithPreview()

    fun handleNewMessage(message: WsMessage.NewMessage) {
        viewModelScope.launch {
            // An empty string is used when the sender has no row yet.
            val existing = chatsList.find { it.chat.user_id == message.senderId }?.previewText ?: ""
            // Attachment detection relies only on the text starting with the paperclip emoji.
            saveNewMessage(this@ChatsViewModel, message, hasAttachment = message.text.startsWith("📎"), existingPreviewText = existing)
            refreshSenderChat(message.senderId)
        }
    }

    fun handleNewMessageV2(message: WsMessage.NewMessageV2) {
        viewModelScope.launch {
            // A file message carries no encrypted text; its body is the file.
            if (message.encryptedData.isEmpty()) {
                processNewMessageFile(message)
            } else {
                val existing = chatsList.find { it.chat.user_id == message.senderId }?.previewText ?: ""
                // Passed with empty text; saveNewMessage receives the ids and time but no
                // ciphertext.
                val plain = WsMessage.NewMessage(message.messageId, message.senderId, message.receiverId, "", message.timestamp)
                saveNewMessage(this@ChatsViewModel, plain, hasAttachment = false, existingPreviewText = existing)
            }
            refreshSenderChat(message.senderId)
        }
    }

    fun updateAvatarInCache(userId: String, avatarUrl: String) =
        updateRow(userId) { it.copy(chat = it.chat.copy(avatar_url = avatarUrl)) }

    /** A receipt for my message: the reader has read my messages to them. */
    fun handleMessageRead(message: WsMessage.MessageRead) {
        if (message.senderId != myUserId) return
        MessageStorage.markMessagesFromMeAsRead(context, message.readerId)
        updateRow(message.readerId) { it.copy(chat = it.chat.copy(last_message_is_read = true)) }
    }

    fun handleChatDeleted(message: WsMessage.ChatDeleted) {
        // The row leaves the UI first, then the local messages, files and pending entry for that
        // chat are cleared; a null user id is passed to FileStorage as "".
        removeEmptyChat(message.chatId)
        MessageStorage.clearChatWithUser(context, message.chatId)
        FileStorage.clearChatFiles(context, myUserId ?: "", message.chatId)
        PendingChatsStorage.removePendingChat(context, message.chatId)
    }

    fun onSearchQueryChanged(query: String) {
        _uiState.update {
            // A blank query drops the results; a non-blank one keeps the old results until the new
            // answer arrives.
            it.copy(searchQuery = query, isSearching = query.isNotBlank(), searchResults = if (query.isBlank()) emptyList() else it.searchResults)
        }
        if (query.isBlank()) return
        api.searchUsers(
            query = query.trim(),
            // A late answer for an older query is dropped.
            onSuccess = { users -> if (_uiState.value.searchQuery == query) _uiState.update { it.copy(searchResults = users) } },
            onError = { error -> Log.e("ChatsVM", "Search error: $error") }
        )
    }

    fun deleteChat() {
        // With no chat selected, nothing happens and isDeleting is not set.
        val chat = _uiState.value.selectedChat ?: return
        _uiState.update { it.copy(isDeleting = true) }
        api.deleteChat(
            partnerId = chat.user_id,
            onSuccess = {
                PendingChatsStorage.removePendingChat(context, chat.user_id)
                onChatDeletedOnServer(this, chat)
            },
            onError = { error -> onChatDeleteError(this, error) }
        )
    }

    fun onChatClick(userId: String, userName: String, navigate: (String, String) -> Unit) = navigate(userId, userName)

    fun onDeleteChatRequested(chat: Chat) = _uiState.update { it.copy(showDeleteDialog = true, selectedChat = chat) }

    fun removeEmptyChat(userId: String) {
        // Publishes only when a row was actually removed.
        if (chatsList.removeAll { it.chat.user_id == userId }) publishChats()
    }

    fun markChatAsRead(userId: String) {
        // The local store and the row are zeroed first, so the UI updates before the server
        // answers.
        MessageStorage.markMessagesAsRead(context, userId)
        updateRow(userId) { it.copy(chat = it.chat.copy(unread_count = 0)) }
        api.markMessagesAsRead(
            userId = userId,
            // Reloaded after the server has marked them, so its count no longer shows them.
            onSuccess = { loadChatsWithPreview() },
            onError = { error -> Log.e("ChatsVM", "Mark read error: $error") }
        )
    }

    /** An empty name (contact removed) drops the custom name. */
    fun updateCustomName(contactId: String, newName: String) {
        // Either way applyCustomNames rewrites every row and republishes.
        if (newName.isEmpty()) customNames.remove(contactId) else customNames[contactId] = newName
        applyCustomNames()
    }
}
