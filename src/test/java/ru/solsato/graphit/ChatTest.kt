/*
 * Tests the chat screen end to end against the stub: text, read receipts, files, selection,
 * deletion and the socket's reconnect rules. accounts registers two users, signs the app in as me
 * and seeds one message from peer. It also puts the open_chat extras into the intent that the
 * ActivityScenarioRule launches later. RuleChain runs accounts first, so MainActivity starts
 * signed in and opens directly on the chat with peer. The peer's side works on the server through
 * awaitAs, and peerMessages reads what the server holds for it. Waits idle the main looper and
 * Compose before checking the UI.
 */
package ru.solsato.graphit

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.webkit.MimeTypeMap
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.solsato.graphit.TestSupport.Account
import ru.solsato.graphit.TestSupport.awaitAs
import ru.solsato.graphit.TestSupport.context
import ru.solsato.graphit.TestSupport.sendInChat
import java.io.File
import java.time.Duration

/**
 * The chat screen against the stub: the app is signed in as [me] and opened on the chat with
 * [peer], as a notification tap opens it; the peer acts through ApiService under its own token.
 */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private lateinit var me: Account
    private lateinit var peer: Account
    /**
     * The same Intent object is passed to ActivityScenarioRule. That rule launches only when it
     * runs, so the extras accounts.before adds to this instance are still seen.
     */
    private val intent = Intent().setClassName("ru.solsato.graphit", "ru.solsato.graphit.MainActivity")

    private val accounts = object : ExternalResource() {
        override fun before() {
            TestSupport.useStub()
            peer = TestSupport.register("Пётр")
            me = TestSupport.register("Анна")
            TestSupport.actAs(me)
            // Seeds the chat; each test waits for this text before it starts.
            peerSends("Привет, Анна")
            intent.putExtra("open_chat", true).putExtra("chat_id", peer.user.id).putExtra("chat_name", "Пётр")
        }

        override fun after() = WebSocketManager.disconnect()
    }

    private val rule = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(intent)) { activityRule ->
        var activity: MainActivity? = null
        activityRule.scenario.onActivity { activity = it }
        activity!!
    }

    /**
     * accounts wraps the activity rule, so its before runs ahead of the launch and its after runs
     * once the activity has closed.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(accounts).around(rule)

    private val api get() = ApiService(context)

    private fun peerSends(text: String) {
        // Encrypted with me's public key, so only the app's private key can read it.
        val pkg = CryptoManager.encryptMessageForReceiver(text, me.keys.public)
        awaitAs<EncryptedMessageResponse>(peer) { ok, err -> api.sendEncryptedMessage(me.user.id, pkg, ok, err) }
    }

    /** The conversation as the peer reads it from the server. */
    private fun peerMessages(): List<EncryptedMessageResponse> =
        awaitAs(peer) { ok, err -> api.getEncryptedMessages(me.user.id, ok, err) }

    /** Idles the main looper until [done] holds (callbacks and coroutines run there). */
    private fun idleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        // A wall-clock deadline; unlike CallsTest's fixed round count, the time taken by done()
        // counts toward it.
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $timeoutMillis ms")
    }

    /** Taps the clip and hands [file] back as the system picker would. */
    private fun pick(file: File) {
        rule.onNodeWithContentDescription("Прикрепить файл").performClick()
        val shadow = shadowOf(rule.activity)
        // The clip starts an activity for result. Robolectric records it, and the file's URI is
        // delivered back with RESULT_OK as the picker's reply.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The peer encrypts [source] for me and uploads it, as its app does. */
    private fun peerSendsFile(source: File) {
        // The ciphertext is written under cacheDir and uploaded as text/plain; the empty lambda
        // ignores progress.
        val pkg = FileCryptoManager.encryptFileWithEmbeddedKey(source, me.keys.public, context.cacheDir)
        awaitAs<FileUploadData>(peer) { ok, err -> api.uploadEncryptedFile(me.user.id, pkg, "text/plain", {}, ok, err) }
    }

    /** The URI of the next file the app opens (other started intents, such as the picker's, are skipped). */
    private fun nextViewedUri(): Uri {
        var opened: Intent? = null
        // Each started intent that is not ACTION_VIEW, such as the picker's, is consumed and
        // dropped on the way.
        idleUntil { opened = shadowOf(rule.activity).nextStartedActivity; opened?.action == Intent.ACTION_VIEW }
        return opened!!.data!!
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitShown(text: String) {
        // waitForIdle in every round lets Compose recompose before the node check.
        idleUntil { rule.waitForIdle(); shown(text) }
    }

    private fun waitShownDescription(description: String) {
        idleUntil { rule.waitForIdle(); rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun bothSidesReadTheOthersMessagesDecrypted() {
        waitShown("Привет, Анна")
        // The chat window must have FLAG_SECURE set.
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        rule.sendInChat("Привет, Пётр")
        waitShown("Привет, Пётр")
        // single fails unless the server holds exactly one message from me.
        val mine = peerMessages().single { it.sender_id == me.user.id }
        val pkg = CryptoManager.EncryptedPackage(mine.encrypted_data, mine.encrypted_key)
        assertEquals("Привет, Пётр", CryptoManager.decryptMessage(pkg, peer.keys.private))
    }

    @Test
    fun liveMessageAppearsAndIsMarkedRead() {
        waitShown("Привет, Анна")
        // The socket must be up so the next messages arrive live rather than on reload.
        idleUntil { WebSocketManager.isConnected }
        val stranger = TestSupport.register("Чужой")
        val pkg = CryptoManager.encryptMessageForReceiver("Из другого чата", me.keys.public)
        // A message to me from a third user must not appear in the chat with peer.
        awaitAs<EncryptedMessageResponse>(stranger) { ok, err -> api.sendEncryptedMessage(me.user.id, pkg, ok, err) }
        peerSends("Ты тут?")
        waitShown("Ты тут?")
        assertTrue(!shown("Из другого чата"))
        // Polls the server until it reports every message in the conversation as read.
        idleUntil { peerMessages().all { it.is_read } }
    }

    @Test
    fun receiptFromThePeerMarksMyMessageRead() {
        waitShown("Привет, Анна")
        rule.sendInChat("Прочитай")
        waitShown("Прочитай")
        // Before the receipt, my message shows the sent mark.
        rule.onNodeWithContentDescription("Отправлено").assertExists()
        val id = peerMessages().single { it.sender_id == me.user.id }.id
        // The peer's own socket sends the receipt, as its app does when it shows the message.
        val request = Request.Builder().url(ServerConfig.wsUrl).header("Authorization", "Bearer ${peer.token}").build()
        // OkHttp queues the send until the socket opens, so no wait for onOpen is needed.
        val socket = OkHttpClient().newWebSocket(request, object : WebSocketListener() {})
        socket.send(JSONObject(mapOf("type" to "message_read", "data" to mapOf("message_id" to id, "sender_id" to me.user.id))).toString())
        waitShownDescription("Прочитано")
        socket.close(1000, null)
        // The receipt must also reach local storage, not just the screen.
        assertTrue(MessageStorage.getMessagesWithUser(context, peer.user.id).single { it.id == id }.is_read)
    }

    @Test
    fun fileSentByOneIsOpenedByTheOtherWithTheSameBytes() {
        waitShown("Привет, Анна")
        idleUntil { WebSocketManager.isConnected }
        // I pick a file; the peer downloads and decrypts it.
        val picked = File(context.cacheDir, "report.txt").apply { writeText("Отчёт за декабрь") }
        pick(picked)
        waitShown("report.txt")
        // The peer finds the file through the chat's file list and downloads the ciphertext.
        val info = awaitAs<List<FileInfo>>(peer) { ok, err -> api.getChatFiles(me.user.id, ok, err) }.single()
        val encrypted = awaitAs<File>(peer) { ok, err -> api.downloadFile(info.id, {}, ok, err) }
        val plain = File(context.cacheDir, "peer-copy.txt")
        // Decryption needs peer's private key; matching bytes prove the app encrypted the file for
        // the peer.
        assertTrue(FileCryptoManager.decryptFile(encrypted, peer.keys.private, plain, info.file_name))
        assertArrayEquals(picked.readBytes(), plain.readBytes())

        // The peer sends a file; I open it from the chat.
        val bytes = "Счёт №7".toByteArray()
        val source = File(context.filesDir, "invoice.txt").apply { writeBytes(bytes) }
        peerSendsFile(source)
        waitShown("invoice.txt")
        // The source is deleted, so the bytes opened below can only come from the app's
        // downloaded, decrypted copy.
        source.delete()
        rule.onNodeWithText("invoice.txt").performClick()
        // A content URI of the app's FileProvider; its "files" root is filesDir (res/xml/file_paths.xml).
        val uri = nextViewedUri()
        assertEquals("ru.solsato.graphit.provider", uri.authority)
        // The URI path is "/files/<name>"; removing that prefix gives the file's place in
        // filesDir.
        assertArrayEquals(bytes, File(context.filesDir, uri.path!!.removePrefix("/files/")).readBytes())
    }

    @Test
    fun twoFilesOfTheSameNameOpenWithTheirOwnBytes() {
        waitShown("Привет, Анна")
        idleUntil { WebSocketManager.isConnected }
        // Same name, different contents; each must keep its own entry and bytes.
        for (text in listOf("Первый", "Второй")) {
            peerSendsFile(File(context.cacheDir, "note.txt").apply { writeText(text) })
        }
        idleUntil { rule.waitForIdle(); rule.onAllNodesWithText("note.txt").fetchSemanticsNodes().size == 2 }
        // Nodes are taken in display order, so the first note.txt must open as "Первый".
        val opened = (0..1).map { i ->
            rule.onAllNodesWithText("note.txt")[i].performClick()
            File(context.filesDir, nextViewedUri().path!!.removePrefix("/files/")).readText()
        }
        assertEquals(listOf("Первый", "Второй"), opened)
        assertEquals(2, FileStorage.loadFileMap(context, peer.user.id).size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun squareImageSentGetsAThumbnail() {
        waitShown("Привет, Анна")
        // A device knows this type; Robolectric's table starts empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val picked = File(context.cacheDir, "square.png")
        // A 300×300 PNG.
        picked.outputStream().use { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick(picked)
        waitShown("square.png")
        // The peer's chat must hold exactly one file, whose thumbnail exists and is not empty.
        val thumbnail = FileStorage.loadFileMap(context, peer.user.id).values.single().thumbnailPath
        assertTrue(File(thumbnail!!).length() > 0)
    }

    @Test
    fun keyReplyWithoutDataIsAParseError() {
        var error: String? = null
        // The reply has success but no data, so the callback must report the parse error instead
        // of a key.
        TestSupport.reply(UserPublicKeyCallback({ error = "ключ: $it" }, { error = it }), """{"success":true}""")
        assertEquals("Ошибка парсинга", error)
    }

    @Test
    fun messageThatCannotBeSentIsReported() {
        waitShown("Привет, Анна")
        // The network is gone: nothing listens on this port.
        ServerConfig.baseUrl = "http://127.0.0.1:1"
        rule.sendInChat("Не дойдёт")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Не удалось отправить сообщение" }
        // A message that failed to send is not left in the chat.
        assertTrue(!shown("Не дойдёт"))
    }

    @Test
    fun disconnectStopsAPendingReconnect() {
        waitShown("Привет, Анна")
        idleUntil { WebSocketManager.isConnected }
        WebSocketManager.disconnect()
        // The stub closes a socket with an unknown token, and the app plans a retry in 2 s.
        ApiService.token = "expired"
        WebSocketManager.connect()
        Thread.sleep(1000)
        WebSocketManager.disconnect()
        ApiService.token = me.token
        Thread.sleep(2500)
        assertTrue(!WebSocketManager.isConnected)
    }

    @Test
    fun reconnectRightAfterDisconnectStaysConnected() {
        waitShown("Привет, Анна")
        idleUntil { WebSocketManager.isConnected }
        // The old socket's close may come before or after the new one opens; a few rounds meet both.
        repeat(5) {
            WebSocketManager.disconnect()
            WebSocketManager.connect()
            idleUntil { WebSocketManager.isConnected }
            Thread.sleep(300)
            assertTrue(WebSocketManager.isConnected)
        }
    }

    @Test
    fun selectedMessageIsCopiedThenDeletedForBoth() {
        waitShown("Привет, Анна")
        rule.sendInChat("Удали меня")
        waitShown("Удали меня")

        // The first long press selects the message, and copying puts its text on the clipboard.
        rule.onNodeWithText("Удали меня").performTouchInput { longClick() }
        rule.onNodeWithText("Выбрано: 1").assertExists()
        rule.onNodeWithContentDescription("Копировать").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Удали меня", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // The message is selected again for the delete.
        rule.onNodeWithText("Удали меня").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Удалить").performClick()
        idleUntil { rule.waitForIdle(); !shown("Удали меня") }
        // Deleted on the server and in local storage; the peer's message stays.
        assertTrue(peerMessages().none { it.sender_id == me.user.id })
        assertTrue(MessageStorage.getMessagesWithUser(context, peer.user.id).none { it.text == "Удали меня" })
        assertTrue(shown("Привет, Анна"))
    }

    @Test
    fun blankMessageIsNotSent() {
        waitShown("Привет, Анна")
        // A whitespace-only message sends nothing, and "  Ок  " arrives trimmed as "Ок", so the
        // server holds exactly one message from me.
        rule.sendInChat("   \n  ")
        rule.sendInChat("  Ок  ")
        waitShown("Ок")
        val mine = peerMessages().filter { it.sender_id == me.user.id }
        assertEquals(1, mine.size)
        val pkg = CryptoManager.EncryptedPackage(mine[0].encrypted_data, mine[0].encrypted_key)
        assertEquals("Ок", CryptoManager.decryptMessage(pkg, peer.keys.private))
    }
}
