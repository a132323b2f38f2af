package ru.solsato.graphit

import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.security.KeyPair
import java.util.UUID

/** Runs an async ApiService call and idles the main looper until one of its callbacks has run. */
fun <T> awaitCall(call: (onSuccess: (T) -> Unit, onError: (String) -> Unit) -> Unit): T {
    var result: Result<T>? = null
    call({ result = Result.success(it) }, { result = Result.failure(AssertionError(it)) })
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        result?.let { return it.getOrThrow() }
        Thread.sleep(20)
    }
    throw AssertionError("no reply from the stub")
}

class TestAccount(val user: User, val token: String, val keys: KeyPair)

/** Registers a new user on the stub server (stubs/server/run.sh, on STUB_PORT); the current session is not changed. */
fun registerTestUser(context: Context, firstName: String): TestAccount {
    ServerConfig.baseUrl = "http://127.0.0.1:${System.getenv("STUB_PORT") ?: "8765"}"
    ApiService.init(context)
    val keys = CryptoManager.generateKeyPair()
    val password = "pw-" + UUID.randomUUID()
    val request = RegisterRequest(
        first_name = firstName,
        nickname = "@t" + UUID.randomUUID().toString().take(8),
        password = password,
        public_key = CryptoManager.encodePublicKey(keys.public),
        encrypted_private_key = CryptoManager.encryptPrivateKeyWithPassword(keys.private, password)
    )
    val response = awaitCall<LoginResponse> { ok, err -> ApiService(context).register(request, ok, err) }
    return TestAccount(response.user, response.token, keys)
}

/** Makes [account] the saved user with an active session, as a login does. */
fun signInAs(context: Context, account: TestAccount) {
    ApiService.init(context)
    ApiService.setSessionToken(account.token)
    ApiService.saveUserData(account.user.id, account.user.first_name, account.user.nickname, context)
    SessionManager.setPrivateKey(account.keys.private)
}
