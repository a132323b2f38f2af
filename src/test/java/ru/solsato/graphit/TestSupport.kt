package ru.solsato.graphit

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPair
import java.time.Duration
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/** Shared test helpers: accounts on the stub server (stubs/server/run.sh, STUB_PORT) and waiting for callbacks. */
class TestAccount(val user: User, val token: String, val keys: KeyPair, val password: String)

/** Points the app at the stub and loads the (empty) saved session; call before anything else. */
fun useStub(): Context {
    val context: Context = ApplicationProvider.getApplicationContext()
    ServerConfig.baseUrl = "http://127.0.0.1:${System.getenv("STUB_PORT") ?: "8765"}"
    ApiService.init(context)
    return context
}

/** Runs an async call and idles the main looper until one of its callbacks has run. */
fun <T> awaitCall(call: ((T) -> Unit, (String) -> Unit) -> Unit): T {
    var result: Result<T>? = null
    call({ result = Result.success(it) }, { result = Result.failure(AssertionError(it)) })
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        result?.let { return it.getOrThrow() }
        Thread.sleep(20)
    }
    throw AssertionError("no reply from the stub")
}

/** Registers a new user with its own key pair through ApiService. */
fun registerUser(firstName: String): TestAccount {
    val keys = CryptoManager.generateKeyPair()
    val password = "pw-" + UUID.randomUUID()
    val request = RegisterRequest(
        first_name = firstName,
        nickname = "@t" + UUID.randomUUID().toString().take(8),
        password = password,
        public_key = CryptoManager.encodePublicKey(keys.public),
        encrypted_private_key = CryptoManager.encryptPrivateKeyWithPassword(keys.private, password)
    )
    val response = awaitCall<LoginResponse> { ok, err -> ApiService(ApplicationProvider.getApplicationContext()).register(request, ok, err) }
    return TestAccount(response.user, response.token, keys, password)
}

/** Makes [account] the app's signed-in user, key included, as a login does. */
fun signIn(account: TestAccount) {
    ApiService.setSessionToken(account.token)
    ApiService.saveUserData(account.user.id, account.user.first_name, account.user.nickname, ApplicationProvider.getApplicationContext())
    SessionManager.setPrivateKey(account.keys.private)
}

/** Sends [text] from [from] to [to], encrypted for [to], without touching the signed-in session. */
fun sendMessage(from: TestAccount, to: TestAccount, text: String): EncryptedMessageResponse {
    val pkg = CryptoManager.encryptMessageForReceiver(text, to.keys.public)
    val api = ApiService(ApplicationProvider.getApplicationContext())
    val saved = ApiService.token
    return awaitCall { ok, err ->
        // The request takes the token when it is built, so the session is restored at once.
        ApiService.token = from.token
        try { api.sendEncryptedMessage(to.user.id, pkg, ok, err) } finally { ApiService.token = saved }
    }
}
