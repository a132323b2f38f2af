/*
 * Tests the contacts, profile and settings screens by driving MainActivity through a compose rule
 * against the stub server. The RuleChain puts the session resource outside the activity rule. Both
 * accounts are therefore registered, one message is sent and the session is set before
 * MainActivity starts, so the app opens with a chat row for the other account. Screens are reached
 * with click, which waits for its text first, and left with back, which uses the activity's back
 * dispatcher and waits for idle. One test skips the UI and feeds a JSON reply straight to
 * ContactsCallback.
 */
package ru.solsato.graphit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solsato.graphit.TestSupport.sendInChat
import java.io.File

/** Contacts, profile and settings, from the app's start against the stub server (stubs/server/run.sh). */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * lateinit because the session resource assigns them in before(), after construction but
     * before the activity starts.
     */
    private lateinit var me: TestSupport.Account
    private lateinit var boris: TestSupport.Account

    /** Before the app starts: Борис writes to me, and I am signed in. */
    private val session = object : ExternalResource() {
        // actAs comes last because sendText leaves the sender signed in, and the app must start as
        // me.
        override fun before() {
            TestSupport.useStub()
            me = TestSupport.register("Я")
            boris = TestSupport.register("Борис")
            TestSupport.sendText(from = boris, to = me, text = "Привет")
            TestSupport.actAs(me)
        }
    }
    /**
     * Not a rule of its own: it only runs inside chain, after session has prepared the data.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(session).around(rule)

    @After
    fun tearDown() = WebSocketManager.disconnect()

    /**
     * Polls the semantics tree until any node shows the text, failing after 10 s, so screens that
     * load from the server have time to fill.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitForText(text)
        rule.onNodeWithText(text).performClick()
    }

    private fun back() {
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
    }

    /** From a list row to the chat, then its title to the profile. */
    private fun openProfile(rowName: String) {
        click(rowName)
        // click waits for its text first, so this second click waits for the chat screen's title
        // before tapping it.
        click(rowName)
        waitForText("Написать сообщение")
    }

    private fun saveName(name: String) {
        // Replacement overwrites whatever the field already holds instead of appending to it.
        rule.onNode(hasSetTextAction()).performTextReplacement(name)
        rule.onNodeWithText("Сохранить").performClick()
    }

    @Test
    fun contactAddedFromProfileIsRenamedAndRemoved() {
        openProfile("Борис")
        click("Добавить в контакты")
        saveName("Боря")
        waitForText("В контактах")
        // Two steps back: from the profile to the chat, then from the chat to the chats list.
        back()
        back()
        // The new contact is in Contacts, under the given name.
        rule.onNodeWithContentDescription("Контакты").performClick()
        openProfile("Боря")
        click("Изменить имя")
        saveName("Борис Б.")
        waitForText("Борис Б.")
        back()
        back()
        // Back on the chats list, the chat row carries the new name.
        openProfile("Борис Б.")
        click("Удалить")
        waitForText("Не в контактах")
        // Without a custom name the profile shows the user's first name.
        waitForText("Борис")
        rule.onNodeWithText("Борис Б.").assertDoesNotExist()
        back()
        back()
        rule.onNodeWithContentDescription("Контакты").performClick()
        waitForText("Контактов пока нет")
    }

    @Test
    fun contactWhoseCustomNameIsNullHasNone() {
        // custom_name is an explicit JSON null, and displayName is expected to fall back to
        // contact_name.
        val item = """{"id":1,"user_id":"a","contact_id":"b","contact_name":"Борис","contact_nickname":"@b",""" +
            """"contact_created_at":"t","created_at":"t","updated_at":"t","custom_name":null}"""
        var contacts: List<Contact>? = null
        // reply calls onResponse directly and idles the main looper, so contacts is set before the
        // assertion; the error callback fails the test.
        TestSupport.reply(ContactsCallback({ contacts = it }, { throw AssertionError(it) }), """{"success":true,"data":[$item]}""")
        assertEquals("Борис", contacts!!.single().displayName)
    }

    @Test
    fun emptyContactNameIsNotSaved() {
        openProfile("Борис")
        click("Добавить в контакты")
        // A name of only spaces leaves the save button disabled, and the server still reports no
        // contact, so the tap added nothing.
        saveName("  ")
        rule.onNodeWithText("Сохранить").assertIsNotEnabled()
        assertFalse(TestSupport.await<Boolean> { ok, err -> ApiService(context).isContact(boris.user.id, ok, err) }.getOrThrow())
    }

    @Test
    fun writingFromAProfileSendsAndBackLandsOnChats() {
        openProfile("Борис")
        click("Написать сообщение")
        rule.sendInChat("Из профиля")
        waitForText("Из профиля")
        // A single back from the chat opened via the profile lands on the chats list, whose row
        // previews the sent text.
        back()
        waitForText("Вы: Из профиля")
    }

    /** The header shows the saved first name; the photo changed from the own profile is the server's avatar. */
    @Test
    fun ownAvatarUploadIsTheAvatarTheServerServes() {
        // The test never inspects the image; it only compares the avatar URL the app holds with
        // the server's.
        val image = File(context.cacheDir, "avatar.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)) }
        rule.onNodeWithContentDescription("Настройки").performClick()
        waitForText("Я")
        // Tapping my own nickname in settings opens my own profile.
        click(me.user.nickname)
        click("Изменить фото")
        // Robolectric records the picker instead of launching it; receiveResult answers it with
        // the file's URI as if a photo had been chosen.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // A non-null avatarUrl means the upload's callback has run.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ApiService.avatarUrl.value != null
        }
        val serverUrl = TestSupport.await<String?> { ok, err -> ApiService(context).getUserAvatarUrl(me.user.id, ok, err) }.getOrThrow()
        assertEquals(serverUrl, ApiService.avatarUrl.value)
    }

    @Test
    fun supportChatOpensTheFixedId() {
        rule.onNodeWithContentDescription("Настройки").performClick()
        // Scrolls first because the support row may lie below the visible part of the settings
        // list.
        rule.onNodeWithText("Поддержка").performScrollTo().performClick()
        // A message to support is encrypted with its key and stored on the server.
        rule.sendInChat("Помогите")
        // Each poll is a full await against the server, repeated until a message from me shows up
        // for the support user's id.
        rule.waitUntil(10_000) {
            TestSupport.await<List<EncryptedMessageResponse>> { ok, err ->
                ApiService(context).getEncryptedMessages("24bacbfc-1793-41ca-b5da-a9aa76a7573f", ok, err)
            }.getOrThrow().any { it.sender_id == me.user.id }
        }
        // Tapping the name in the chat's title opens that user's profile.
        click("Поддержка")
        // The profile of the chat's user shows the nickname the server holds for that id.
        waitForText("@support")
    }
}
