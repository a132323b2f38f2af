package ru.solsato.graphit

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.security.KeyPair
import java.time.Duration
import java.util.UUID

/** An account registered on the stub for a test, with its key pair. */
class TestAccount(val user: User, val token: String, val keys: KeyPair)

/** Small helpers shared by the tests that run the app against the stub server. */
object TestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Points the app at the stub (STUB_PORT, default 8765) before anything reads the setting, and
     * binds the session store to this test's application.
     */
    fun useStub() {
        ServerConfig.baseUrl = "http://127.0.0.1:${System.getenv("STUB_PORT") ?: "8765"}"
        ApiService.init(context)
    }

    /** Idles the main looper until [done] holds (callbacks and coroutines run there). */
    fun idleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $timeoutMillis ms")
    }

    /**
     * Starts an ApiService call (under [account]'s token when given, the signed-in user's again
     * right after) and waits for its callback; an error callback fails the test.
     */
    fun <T> await(account: TestAccount? = null, call: ((T) -> Unit, (String) -> Unit) -> Unit): T {
        var result: Result<T>? = null
        val token = ApiService.token
        val userId = ApiService.currentUserId
        if (account != null) {
            ApiService.token = account.token
            ApiService.currentUserId = account.user.id
        }
        try {
            call({ result = Result.success(it) }, { result = Result.failure(AssertionError(it)) })
        } finally {
            ApiService.token = token
            ApiService.currentUserId = userId
        }
        idleUntil { result != null }
        return result!!.getOrThrow()
    }

    fun register(firstName: String): TestAccount {
        val keys = CryptoManager.generateKeyPair()
        val password = "pw-" + UUID.randomUUID()
        val request = RegisterRequest(
            first_name = firstName,
            nickname = "@t" + UUID.randomUUID().toString().take(8),
            password = password,
            public_key = CryptoManager.encodePublicKey(keys.public),
            encrypted_private_key = CryptoManager.encryptPrivateKeyWithPassword(keys.private, password)
        )
        val response = await<LoginResponse> { ok, err -> ApiService(context).register(request, ok, err) }
        return TestAccount(response.user, response.token, keys)
    }

    /** Makes [account] the signed-in user as a login does: session saved, private key in memory. */
    fun signIn(account: TestAccount) {
        ApiService.setSessionToken(account.token)
        ApiService.saveUserData(account.user.id, account.user.first_name, account.user.nickname, context)
        SessionManager.setPrivateKey(account.keys.private)
    }
}
