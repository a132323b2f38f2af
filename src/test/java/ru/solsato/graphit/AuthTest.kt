package ru.solsato.graphit

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.util.UUID
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Sign-up, sign-in and log-out from MainActivity through the real screens, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AuthTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** A fresh install: no saved user, so the app opens on the registration screen. */
    @Before
    fun start() {
        TestSupport.useStub()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        scenario.close()
        WebSocketManager.disconnect()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Registers on the registration screen (the first screen of a fresh install); returns the password. */
    private fun registerThroughUi(): String {
        val password = "pw-" + UUID.randomUUID().toString().take(8)
        waitFor("Регистрация")
        type("Имя", "Анна")
        type("Никнейм", "a" + UUID.randomUUID().toString().take(8))
        type("Облачный пароль", password)
        click("Зарегистрироваться")
        waitFor("Поиск")
        return password
    }

    /** The Contacts tab's log-out, which keeps the saved user. */
    private fun logOutKeepingUser() {
        rule.onNodeWithContentDescription("Контакты").performClick()
        waitFor("Выйти")
        click("Выйти")
        waitFor("Вход")
    }

    /** A push token issued before sign-in reaches the server once the session starts. */
    @Test
    fun registrationLandsOnChatsWithTheKeySavedAndTheEarlierPushToken() {
        Robolectric.buildService(FCMService::class.java).create().get().onNewToken("early-token")
        val password = registerThroughUi()
        val key = SessionManager.getPrivateKey()!!
        assertArrayEquals(key.encoded, CryptoManager.loadPrivateKey(TestSupport.context, password)!!.encoded)
        assertTrue(ApiService.hasActiveSession())
        rule.waitUntil(10_000) { TestSupport.serverFcmToken(ApiService.currentUserId!!) == "early-token" }
    }

    @Test
    fun newDeviceLoginRestoresTheKeyFromTheServer() {
        val account = TestSupport.register()
        // Written from the old device: encrypted for the receiver only.
        val peer = TestSupport.register("Пётр")
        val pkg = CryptoManager.encryptMessageForReceiver("С прошлого устройства", peer.keys.public)
        TestSupport.awaitAs<EncryptedMessageResponse>(account) { ok, err ->
            ApiService(TestSupport.context).sendEncryptedMessage(peer.user.id, pkg, ok, err)
        }
        click("Уже есть аккаунт? Войти")
        type("Никнейм", account.user.nickname)
        type("Пароль", "wrong")
        click("Войти")
        waitFor("Ошибка входа")
        assertNull(CryptoManager.loadPrivateKey(TestSupport.context, account.password))

        rule.onNodeWithText("Пароль").performTextReplacement(account.password)
        click("Войти")
        waitFor("Поиск")
        assertArrayEquals(account.keys.private.encoded, SessionManager.getPrivateKey()!!.encoded)
        assertArrayEquals(account.keys.private.encoded, CryptoManager.loadPrivateKey(TestSupport.context, account.password)!!.encoded)
        // One's own earlier message stays in its place, shown as locked.
        waitFor("Пётр")
        click("Пётр")
        waitFor("🔒 Ваше сообщение")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The device now knows the user: logging out from Contacts keeps it for the password login.
        logOutKeepingUser()
    }

    /** The key lives only in memory: after the process ends, a saved session asks for the password. */
    @Test
    fun relaunchWithoutTheKeyAsksForThePasswordAndThenReadsTheChats() {
        val account = TestSupport.register()
        TestSupport.sendText(from = TestSupport.register("Пётр"), to = account, text = "Пока тебя не было")
        TestSupport.actAs(account)
        scenario.close()
        SessionManager.clearSession()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Вход")
        rule.onAllNodesWithText("Никнейм").assertCountEquals(0)
        type("Пароль", account.password)
        click("Войти")
        waitFor("Пока тебя не было")
    }

    @Test
    fun logOutKeepingTheUserThenLogInWithPasswordThenWithBiometrics() {
        Shadow.extract<ShadowBiometricManager>(TestSupport.context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val password = registerThroughUi()
        rule.waitUntil(30_000) { WebSocketManager.isConnected }
        logOutKeepingUser()
        assertNull(SessionManager.getPrivateKey())
        assertFalse(WebSocketManager.isConnected)
        rule.onAllNodesWithText("Никнейм").assertCountEquals(0)

        type("Пароль", password)
        click("Войти")
        waitFor("Поиск")
        assertNotNull(SessionManager.getPrivateKey())

        // The prompt opens by itself on the login screen; the shadow stands in for the sensor accepting.
        logOutKeepingUser()
        rule.waitUntil(30_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Поиск")
        assertNotNull(SessionManager.getPrivateKey())
    }

    @Test
    fun settingsLogOutForgetsTheUser() {
        registerThroughUi()
        rule.onNodeWithContentDescription("Настройки").performClick()
        waitFor("Выйти из аккаунта")
        rule.onNodeWithText("Выйти из аккаунта").performScrollTo().performClick()
        waitFor("Регистрация")
        assertFalse(ApiService.hasSavedUser())
        assertNull(SessionManager.getPrivateKey())
    }

    @Test
    fun wrongPasswordAndEmptyFieldAreEachShownOnce() {
        registerThroughUi()
        logOutKeepingUser()
        type("Пароль", "wrong")
        click("Войти")
        waitFor("Ошибка входа")
        rule.onAllNodesWithText("Ошибка входа").assertCountEquals(1)

        // The login screen's own log-out forgets the user.
        click("Выйти")
        waitFor("Регистрация")
        assertFalse(ApiService.hasSavedUser())
        click("Зарегистрироваться")
        rule.onAllNodesWithText("Заполните все поля").assertCountEquals(1)
    }
}
