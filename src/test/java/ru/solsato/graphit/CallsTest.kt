/*
 * Drives incoming calls through the app against the stub server. Each test registers two accounts,
 * signs the app in as me and opens a raw OkHttp socket as peer. From that socket the peer sends
 * call frames with peerSends and reads the app's replies with peerReceives. Every frame the peer
 * receives goes into the shared frames queue, and peerReceives drains it. setUp must store the
 * session, key and permission before recreating MainActivity, and wait until both sockets are open
 * before any test sends a frame.
 */
package ru.solsato.graphit

import android.Manifest
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Calls from the app's start against the stub server: the other side is a plain
 * WebSocket client on the stub's relay signed in as a second user.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val frames = LinkedBlockingQueue<JSONObject>()
    private lateinit var me: LoginResponse
    private lateinit var peer: LoginResponse
    private lateinit var peerSocket: WebSocket
    private val callId = UUID.randomUUID().toString()

    /** The caller's offer; the stand-in engine does not read it. */
    private val offerSdp = "v=0\r\n"

    @Before
    fun setUp() {
        // STUB_PORT picks the stub's port, with 8765 as the default. It is set before any request,
        // so the registrations below reach the stub.
        ServerConfig.baseUrl = "http://127.0.0.1:${System.getenv("STUB_PORT") ?: "8765"}"
        ApiService.init(context)
        me = register("Алиса")
        peer = register("Борис")
        // Only me's token and user data go into the app; peer is used only through peerSocket.
        ApiService.setSessionToken(me.token)
        ApiService.saveUserData(me.user.id, me.user.first_name, me.user.nickname, context)
        // A signed-in session holds its key; MainActivity asks for the password without one.
        SessionManager.setPrivateKey(CryptoManager.generateKeyPair().private)
        // Granted through the Robolectric shadow application before any call screen starts.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Started again with the session, MainActivity connects the socket itself.
        rule.activityRule.scenario.recreate()
        // Set to true by onOpen; idleUntil waits for it and for the app's socket together.
        var open = false
        peerSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(ServerConfig.wsUrl).addHeader("Authorization", "Bearer ${peer.token}").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { open = true }
                // Every text frame is parsed and queued, whatever its type; peerReceives filters
                // by type later.
                override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
            }
        )
        idleUntil { open && WebSocketManager.isConnected }
    }

    @After
    fun tearDown() {
        // 1000 is the normal-closure code.
        peerSocket.close(1000, null)
        WebSocketManager.disconnect()
    }

    /**
     * The key fields are fixed short strings; these tests exchange only call frames, never
     * encrypted messages.
     */
    private fun register(name: String): LoginResponse {
        var result: Result<LoginResponse>? = null
        val request = RegisterRequest(
            first_name = name,
            nickname = "@c" + UUID.randomUUID().toString().take(8),
            password = "pw",
            public_key = "pk",
            encrypted_private_key = "k"
        )
        // The callbacks run on the main looper, so idleUntil must idle it to get a result. A
        // failure becomes an AssertionError, which getOrThrow rethrows with the server's message.
        ApiService(context).register(request, { result = Result.success(it) }, { result = Result.failure(AssertionError(it)) })
        idleUntil { result != null }
        return result!!.getOrThrow()
    }

    /**
     * At most 500 rounds. Each round advances the main looper by 20 ms and sleeps 20 ms of real
     * time, so about 10 s of sleeping in all before "timed out". The return inside the inline
     * repeat leaves idleUntil itself.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** The data of the next frame of [type] the peer receives (other frames are skipped). */
    private fun peerReceives(type: String): JSONObject {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Frames of other types are removed and lost. A later call for those types will not
            // see them.
            val frame = frames.poll(20, TimeUnit.MILLISECONDS)
            if (frame?.getString("type") == type) return frame.getJSONObject("data")
        }
        throw AssertionError("peer got no $type")
    }

    private fun peerSends(type: String, vararg fields: Pair<String, Any>) {
        // Because the fields come last in the map sum, they can override call_id or to. For
        // example, peerSends("call_offer", "sdp" to offerSdp) sends
        // {"type":"call_offer","data":{"call_id":callId,"to":me's id,"sdp":offerSdp}}.
        val data = JSONObject(mapOf("call_id" to callId, "to" to me.user.id) + fields)
        peerSocket.send(JSONObject(mapOf("type" to type, "data" to data)).toString())
    }

    private fun offerAndShowDialog() {
        peerSends("call_offer", "sdp" to offerSdp)
        // The dialog names the caller by user id, not by first name.
        rule.waitUntilAtLeastOneExists(hasText("${peer.user.id} хочет с вами связаться"), 10_000)
    }

    private fun acceptCall(): ActivityController<CallActivity> {
        offerAndShowDialog()
        rule.onNodeWithText("Принять").performClick()
        // Robolectric records the started intent instead of launching it, so the test builds
        // CallActivity from that intent itself.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component?.className)
        return Robolectric.buildActivity(CallActivity::class.java, started).setup()
    }

    @Test
    fun acceptedCallAnswersTheCallerAndConnects() {
        val call = acceptCall().get()
        val answer = peerReceives("call_answer")
        assertEquals(callId, answer.getString("call_id"))
        assertTrue(answer.has("sdp"))
        // The answer has already reached the peer; this waits for the screen to show the connected
        // state.
        rule.waitUntilAtLeastOneExists(hasText("Идёт разговор"), 10_000)
        assertTrue(currentCallManager != null)
        rule.onNodeWithText("Выключить микрофон").performClick()
        rule.onNodeWithText("Включить микрофон").assertExists()
        // The speaker starts on; one click turns it off, which the AudioManager of the call's
        // context must reflect.
        rule.onNodeWithText("Динамик: вкл").performClick()
        rule.waitForIdle()
        assertFalse((call.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
    }

    @Test
    fun hangupInTheAppReachesTheCallerAndClosesTheScreen() {
        val controller = acceptCall()
        rule.waitUntilAtLeastOneExists(hasText("Завершить"), 10_000)
        rule.onNodeWithText("Завершить").performClick()
        assertEquals(callId, peerReceives("call_hangup").getString("call_id"))
        assertTrue(controller.get().isFinishing)
        // Robolectric does not destroy a finishing activity by itself; driving it to destroy is
        // what clears currentCallManager.
        controller.pause().stop().destroy()
        assertEquals(null, currentCallManager)
    }

    @Test
    fun callerHangupEndsTheCall() {
        val controller = acceptCall()
        // Waiting for the answer makes the hangup arrive during an accepted call, not while the
        // dialog is still showing.
        peerReceives("call_answer")
        peerSends("call_hangup")
        idleUntil { controller.get().isFinishing }
    }

    @Test
    fun callerHangupClosesTheDialog() {
        offerAndShowDialog()
        peerSends("call_hangup")
        // A hangup that arrives before the user answers closes the incoming-call dialog.
        rule.waitUntilDoesNotExist(hasText("Входящий звонок"), 10_000)
    }

    @Test
    fun declineSendsReject() {
        offerAndShowDialog()
        rule.onNodeWithText("Отклонить").performClick()
        assertEquals(callId, peerReceives("call_reject").getString("call_id"))
        rule.waitUntilDoesNotExist(hasText("Входящий звонок"), 10_000)
    }
}
