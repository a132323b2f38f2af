/*
 * Exercises the local stores directly, without the stub server: MessageStorage,
 * PendingChatsStorage and FileStorage. signIn sets ApiService.currentUserId to "me" before each
 * test. MessageStorage reads depend on that id, since switching it hides every stored message. msg
 * and file build records with defaults, so each test states only what it checks.
 */
package ru.solsato.graphit

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.solsato.graphit.screens.DisplayMessage

/** The storage rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * text defaults to id, so a read-back id-to-text pair shows whether a later save overwrote a
     * row.
     */
    private fun msg(id: String, from: String, to: String, ts: String, text: String = id, read: Boolean = false) =
        DisplayMessage(id = id, sender_id = from, receiver_id = to, text = text, timestamp = ts, is_read = read)

    private fun file(messageId: String) = FileInfo(
        id = "f$messageId", message_id = messageId, file_name = "$messageId.pdf", file_size = 1,
        mime_type = "application/pdf", download_url = "/files/f$messageId", uploaded_at = "2026-01-01T00:00:00"
    )

    @Before
    fun signIn() {
        ApiService.currentUserId = "me"
    }

    @Test
    fun messagesUpsertByIdAndReadBackInTimeOrderPerCurrentUser() {
        MessageStorage.saveMyMessage(context, msg("2", "me", "u", "2026-01-01T10:00:02"))
        MessageStorage.saveMyMessage(context, msg("1", "u", "me", "2026-01-01T10:00:01"))
        MessageStorage.saveMyMessage(context, msg("3", "v", "me", "2026-01-01T10:00:00"))
        // Saving id 2 again replaces its row; reading chat u gives 1 (10:00:01) before 2
        // (10:00:02) although 1 was saved later, and leaves out 3 from v.
        MessageStorage.saveMyMessage(context, msg("2", "me", "u", "2026-01-01T10:00:02", text = "правка"))
        assertEquals(listOf("1" to "1", "2" to "правка"),
            MessageStorage.getMessagesWithUser(context, "u").map { it.id to it.text })
        // Under another current user the same store reads back empty.
        ApiService.currentUserId = "other"
        assertEquals(0, MessageStorage.getMyMessages(context).size)
    }

    @Test
    fun unreadCountsIncomingPerUserUntilMarkedRead() {
        MessageStorage.saveMyMessage(context, msg("1", "u", "me", "1"))
        MessageStorage.saveMyMessage(context, msg("2", "u", "me", "2"))
        MessageStorage.saveMyMessage(context, msg("3", "me", "u", "3"))
        MessageStorage.saveMyMessage(context, msg("4", "v", "me", "4"))
        // Only the two incoming messages from u count: 3 is my own outgoing message and 4 comes
        // from v.
        assertEquals(2, MessageStorage.getUnreadCount(context, "u"))
        MessageStorage.markMessagesAsRead(context, "u")
        assertEquals(0 to 1, MessageStorage.getUnreadCount(context, "u") to MessageStorage.getUnreadCount(context, "v"))
        // Marking chat u read leaves my own outgoing message 3 with is_read false.
        assertEquals(false, MessageStorage.getMessageById(context, "3")!!.is_read)
    }

    @Test
    fun deleteRemovesOneMessageAndClearRemovesOnlyThatChat() {
        listOf(msg("1", "u", "me", "1"), msg("2", "me", "u", "2"), msg("3", "v", "me", "3"))
            .forEach { MessageStorage.saveMyMessage(context, it) }
        // deleteMessage returns true when a row existed and false for an id that was never saved.
        assertEquals(true to false, MessageStorage.deleteMessage(context, "1") to MessageStorage.deleteMessage(context, "9"))
        assertEquals(listOf("2"), MessageStorage.getMessagesWithUser(context, "u").map { it.id })
        // Clearing chat u removes messages in both directions with u and keeps v's message.
        MessageStorage.clearChatWithUser(context, "u")
        assertEquals(listOf("3"), MessageStorage.getMyMessages(context).map { it.id })
    }

    @Test
    fun pendingChatsKeepOneEntryPerUser() {
        fun pending(user: String, text: String) = PendingChat(userId = user, userName = "Имя $user", lastMessage = text,
            timestamp = "1", messageId = text, isFile = false, senderId = "me")
        PendingChatsStorage.savePendingChat(context, pending("u", "первое"))
        PendingChatsStorage.savePendingChat(context, pending("v", "другое"))
        // The second save for u replaces its first entry and now comes after v, so the list holds
        // one entry per userId.
        PendingChatsStorage.savePendingChat(context, pending("u", "второе"))
        assertEquals(listOf("v" to "другое", "u" to "второе"),
            PendingChatsStorage.getPendingChats(context).map { it.userId to it.lastMessage })
        PendingChatsStorage.removePendingChat(context, "u")
        assertEquals(listOf("v"), PendingChatsStorage.getPendingChats(context).map { it.userId })
    }

    @Test
    fun fileMapKeepsEntriesSavedOneByOneAndDeletesOne() {
        FileStorage.saveFileMap(context, "u", mapOf("m1" to file("m1")))
        // Each call passes a one-entry map, and the stored map keeps both entries instead of being
        // replaced.
        FileStorage.saveFileMap(context, "u", mapOf("m2" to file("m2")))
        assertEquals(setOf("m1", "m2"), FileStorage.loadFileMap(context, "u").keys)
        // deleteFile takes the current user and the chat user, and returns true because the entry
        // existed.
        assertEquals(true, FileStorage.deleteFile(context, "me", "u", "m1"))
        assertEquals(setOf("m2"), FileStorage.loadFileMap(context, "u").keys)
    }
}
