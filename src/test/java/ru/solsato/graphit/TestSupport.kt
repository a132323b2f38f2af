package ru.solsato.graphit

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.security.KeyPair
import java.time.Duration
import java.util.UUID

/** Shared by the tests that run against the stub server (stubs/server/run.sh) on STUB_PORT. */
object TestSupport {
    class Account(val user: User, val token: String, val keys: KeyPair, val password: String)

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Points the app at the stub and loads the (empty) saved session. */
    fun useStub() {
        ServerConfig.baseUrl = "http://127.0.0.1:${System.getenv("STUB_PORT") ?: "8765"}"
        ApiService.init(context)
        // Each test gets new data folders, but FileProvider keeps the roots of the first one it saw.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Runs an async call and idles the main looper until one of its callbacks has run. */
    fun <T> await(call: ((T) -> Unit, (String) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        call({ result = Result.success(it) }, { result = Result.failure(AssertionError(it)) })
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            result?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no reply from the stub")
    }

    /**
     * Like [await], but the call is made under [account]'s token and the signed-in user's comes
     * back at once, so a running app keeps its own session while the reply is awaited.
     */
    fun <T> awaitAs(account: Account, call: ((T) -> Unit, (String) -> Unit) -> Unit): T = await<T> { ok, err ->
        val token = ApiService.token
        val userId = ApiService.currentUserId
        ApiService.token = account.token
        ApiService.currentUserId = account.user.id
        try {
            call(ok, err)
        } finally {
            ApiService.token = token
            ApiService.currentUserId = userId
        }
    }.getOrThrow()

    /** Registers a new account on the stub (the current session is left as it was). */
    fun register(firstName: String = "Тест"): Account {
        val keys = CryptoManager.generateKeyPair()
        val password = "pw-" + UUID.randomUUID()
        val request = RegisterRequest(
            first_name = firstName,
            nickname = "@t" + UUID.randomUUID().toString().take(8),
            password = password,
            public_key = CryptoManager.encodePublicKey(keys.public),
            encrypted_private_key = CryptoManager.encryptPrivateKeyWithPassword(keys.private, password)
        )
        val response = await<LoginResponse> { ok, err -> ApiService(context).register(request, ok, err) }.getOrThrow()
        return Account(response.user, response.token, keys, password)
    }

    /** Makes [account] the signed-in user, as a login does (session saved, key in memory and on the device). */
    fun actAs(account: Account) {
        ApiService.setSessionToken(account.token)
        ApiService.saveUserData(account.user.id, account.user.first_name, account.user.nickname, context)
        SessionManager.setPrivateKey(account.keys.private)
        CryptoManager.saveEncryptedPrivateKey(context, account.keys.private, account.password)
    }

    /** The push token the stub holds for [userId] ("" when none). */
    fun serverFcmToken(userId: String): String =
        OkHttpClient().newCall(Request.Builder().url(ServerConfig.baseUrl + "/admin/users/$userId/fcm_token").build()).execute().use {
            JSONObject(it.body!!.string()).optString("data")
        }

    /** Hands [callback] a 200 reply with [json] as its body, as OkHttp does, and runs what it posts. */
    fun reply(callback: Callback, json: String) {
        val request = Request.Builder().url(ServerConfig.baseUrl).build()
        val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body(json.toResponseBody()).build()
        callback.onResponse(OkHttpClient().newCall(request), response)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [text] into the open chat's field and taps send, as a person does. */
    fun SemanticsNodeInteractionsProvider.sendInChat(text: String) {
        onNode(hasSetTextAction()).performTextInput(text)
        onNodeWithContentDescription("Отправить").performClick()
    }

    /** Sends [text] from [from] to [to], encrypted as the app does. */
    fun sendText(from: Account, to: Account, text: String): EncryptedMessageResponse {
        actAs(from)
        val pkg = CryptoManager.encryptMessageForReceiver(text, to.keys.public)
        return await<EncryptedMessageResponse> { ok, err -> ApiService(context).sendEncryptedMessage(to.user.id, pkg, ok, err) }.getOrThrow()
    }
}
