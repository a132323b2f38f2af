/*
 * Drives MainActivity's chats list under Robolectric against the stub server, using two accounts
 * registered fresh for each test instance: the app signs in as one, and the other sends. Messages
 * reach the device by three routes that the tests combine. They can be sent to the server before
 * launch and fetched on start, handed to FCMService as a push while no activity runs, or sent
 * while the app is open so they arrive live. Each test launches the activity itself through
 * openChats. tearDown closes the scenario and disconnects the WebSocket, so the next test starts
 * with no live connection.
 */
package ru.solsato.graphit

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.google.firebase.messaging.RemoteMessage
import ru.solsato.graphit.TestSupport.sendInChat
import ru.solsato.graphit.screens.formatMessageTime
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The chats list through MainActivity against the stub server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    /**
     * An empty compose rule, so each test can prepare server data and the session before launching
     * the activity itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Stays null until openChats launches the activity; tearDown closes it only if set.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private val me: TestSupport.Account
    private val other: TestSupport.Account

    /**
     * JUnit builds a new instance for each test, so every test gets two freshly registered
     * accounts; useStub runs first so the registrations go to the stub.
     */
    init {
        TestSupport.useStub()
        me = TestSupport.register("Алиса")
        other = TestSupport.register("Борис")
    }

    @After
    fun tearDown() {
        scenario?.close()
        WebSocketManager.disconnect()
    }

    /** Starts the app signed in as [me]. */
    private fun openChats() {
        TestSupport.actAs(me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The search field's text marks the chats list as shown; the wait fails after 10 s.
        rule.waitUntilAtLeastOneExists(hasText("Поиск"), 10_000)
    }

    /** Sends as [other] while the app stays signed in as [me]: the request takes the token when it is built. */
    private fun sendWhileOpen(text: String) {
        val pkg = CryptoManager.encryptMessageForReceiver(text, me.keys.public)
        TestSupport.await<EncryptedMessageResponse> { ok, err ->
            ApiService.token = other.token
            // The finally block puts my token back even if building the request throws, so the
            // open app's later requests keep its own session.
            try { ApiService(TestSupport.context).sendEncryptedMessage(me.user.id, pkg, ok, err) } finally { ApiService.token = me.token }
        }.getOrThrow()
    }

    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /** Hands [text] from [other] to FCMService, as the system does while the app is closed. */
    private fun pushed(text: String) {
        val sent = TestSupport.sendText(other, me, text)
        // sendText signed in as the sender, so the session is switched back to the receiver before
        // the push is handled.
        TestSupport.actAs(me)
        // The data payload holds only the message id and the sender id; the wait below then looks
        // the message up in MessageStorage by that id.
        val message = RemoteMessage.Builder("server@fcm").addData("message_id", sent.id).addData("sender_id", other.user.id).build()
        Robolectric.buildService(FCMService::class.java).create().get().onMessageReceived(message)
        // Idling the main looper on each poll runs callbacks the service posted; polling ends once
        // the message is stored locally.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            MessageStorage.getMessageById(TestSupport.context, sent.id) != null
        }
    }

    @Test
    fun chatWithTwoMessagesShowsPreviewAndUnreadCountAndOpens() {
        // Both arrive while no activity is running, so the list must build its preview and count
        // from what is already on the device.
        pushed("Привет")
        pushed("Как дела?")
        openChats()
        waitFor("Как дела?")
        rule.onNodeWithText("Борис").assertExists()
        // The two pushed messages are unread, so the row shows the count 2 beside the latest text.
        rule.onNodeWithText("2").assertExists()
        rule.onNodeWithText("Как дела?").performClick()
        // The search field disappearing shows that tapping the row left the list for the chat.
        rule.waitUntilDoesNotExist(hasText("Поиск"), 10_000)
    }

    @Test
    fun messageTimeReadsSixFractionDigitsAsMicroseconds() {
        // The time is 12:00:59.999999, and with the system zone and offset in the string the local
        // clock reads the same; as microseconds the fraction adds under a second, so the minute
        // stays 12:00, while a millisecond reading would add 999.999 s and give 12:17.
        val noon = LocalDate.now().atTime(12, 0, 59, 999_999_000).atZone(ZoneId.systemDefault())
        assertEquals("12:00", formatMessageTime(noon.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx"))))
    }

    @Test
    fun searchFindsUserByNicknameAndEmptyQueryClears() {
        openChats()
        val nickname = other.user.nickname
        // The nickname is typed without its leading @, so the search has to match the bare name.
        rule.onNode(hasSetTextAction()).performTextInput(nickname.removePrefix("@"))
        waitFor(nickname)
        rule.onNode(hasSetTextAction()).performTextClearance()
        // Clearing the query removes the result and, since this account has no chats yet, brings
        // back the empty-list text.
        rule.waitUntilDoesNotExist(hasText(nickname), 10_000)
        waitFor("Здесь пока ничего нет")
    }

    @Test
    fun deletingChatRemovesItOnServerAndInList() {
        TestSupport.sendText(other, me, "Удали меня")
        openChats()
        waitFor("Удали меня")
        // A long press opens the confirmation whose title is awaited next.
        rule.onNodeWithText("Борис").performTouchInput { longClick() }
        waitFor("Удалить чат")
        rule.onNodeWithText("Удалить").performClick()
        rule.waitUntilDoesNotExist(hasText("Борис"), 10_000)
        // The list vanishing could be local only; asking the server for the chats confirms the
        // delete reached it.
        val chats = TestSupport.await<List<Chat>> { ok, err -> ApiService(TestSupport.context).getChats(ok, err) }.getOrThrow()
        assertTrue(chats.none { it.user_id == other.user.id })
    }

    @Test
    fun messageArrivingLiveUpdatesRow() {
        TestSupport.sendText(other, me, "Первое")
        openChats()
        waitFor("Первое")
        // Waits for the connection so the next message is delivered while the list is already on
        // screen.
        rule.waitUntil(10_000) { WebSocketManager.isConnected }
        sendWhileOpen("Второе")
        waitFor("Второе")
        // Counted from the messages this device holds: the first came while the app was closed.
        waitFor("1")
        // The row now previews the newer text in place of the older one.
        rule.onNodeWithText("Первое").assertDoesNotExist()
    }

    @Test
    fun myMessageReadWhileTheAppWasClosedShowsTheReadTickAfterRelaunch() {
        TestSupport.sendText(other, me, "Привет")
        openChats()
        waitFor("Привет")
        rule.onNodeWithText("Борис").performClick()
        rule.sendInChat("Ответ")
        // Stored once the server has it.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            MessageStorage.getMessagesWithUser(TestSupport.context, other.user.id).any { it.sender_id == me.user.id }
        }
        // With the scenario closed and the socket down, the read receipt cannot arrive live and
        // has to be picked up after relaunch.
        scenario?.close()
        WebSocketManager.disconnect()
        // awaitAs marks my messages read as the other account; the success callback carries no
        // value, so it is adapted to ok(Unit).
        TestSupport.awaitAs<Unit>(other) { ok, err -> ApiService(TestSupport.context).markMessagesAsRead(me.user.id, { ok(Unit) }, err) }
        openChats()
        // The "Вы: " prefix marks my own message as the row's last one.
        waitFor("Вы: Ответ")
        rule.waitUntilAtLeastOneExists(hasContentDescription("Прочитано"), 10_000)
    }
}
