package ru.solsato.graphit

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.solsato.graphit.TestSupport.actAs
import ru.solsato.graphit.TestSupport.await
import ru.solsato.graphit.TestSupport.register

/** Runs ApiService against the stub server (stubs/server/run.sh) on STUB_PORT. */
@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var api: ApiService

    @Before
    fun setUp() {
        TestSupport.useStub()
        api = ApiService(context)
    }

    @After
    fun tearDown() = WebSocketManager.disconnect()

    @Test
    fun messageFromOneAccountIsDecryptedByTheOther() {
        val alice = register()
        val bob = register()
        actAs(alice)
        val bobKey = await<String> { ok, err -> api.getUserPublicKey(bob.user.id, ok, err) }.getOrThrow()
        val pkg = CryptoManager.encryptMessageForReceiver("Привет, Боб", CryptoManager.decodePublicKey(bobKey))
        val sent = await<EncryptedMessageResponse> { ok, err -> api.sendEncryptedMessage(bob.user.id, pkg, ok, err) }.getOrThrow()

        val login = await<LoginResponse> { ok, err -> api.loginWithNicknameAndPassword(bob.user.nickname, bob.password, ok, err) }.getOrThrow()
        ApiService.setSessionToken(login.token)
        val received = await<List<EncryptedMessageResponse>> { ok, err -> api.getEncryptedMessages(alice.user.id, ok, err) }.getOrThrow()
        val message = received.single { it.id == sent.id }
        val text = CryptoManager.decryptMessage(CryptoManager.EncryptedPackage(message.encrypted_data, message.encrypted_key), bob.keys.private)
        assertEquals("Привет, Боб", text)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val alice = register()
        val result = await<LoginResponse> { ok, err -> api.loginWithNicknameAndPassword(alice.user.nickname, "wrong", ok, err) }
        assertTrue(result.exceptionOrNull()!!.message!!.contains("Неверный пароль"))
    }

    @Test
    fun encryptedFileIsDownloadedAndDecrypted() {
        val alice = register()
        val bob = register()
        actAs(alice)
        val original = File(context.cacheDir, "отчёт.txt").apply { writeText("содержимое ".repeat(5000)) }
        val pkg = FileCryptoManager.encryptFileWithEmbeddedKey(inputFile = original, receiverPublicKey = bob.keys.public, outputDir = context.cacheDir)
        val progress = mutableListOf<Int>()
        val upload = await<FileUploadData> { ok, err -> api.uploadEncryptedFile(bob.user.id, pkg, "text/plain", { progress.add(it) }, ok, err) }.getOrThrow()
        assertEquals(100, progress.last())

        actAs(bob)
        val info = await<FileInfo> { ok, err -> api.getFileByMessageId(upload.message_id, ok, err) }.getOrThrow()
        val downloaded = await<File> { ok, err -> api.downloadFile(info.id, {}, ok, err) }.getOrThrow()
        assertEquals(pkg.originalName, downloaded.name)
        val target = File(context.filesDir, "plain.txt")
        assertTrue(FileCryptoManager.decryptFile(downloaded, bob.keys.private, target, info.file_name))
        assertEquals(original.readText(), target.readText())
    }

    @Test
    fun privateKeyIsRestoredOnlyWithThePassword() {
        val alice = register()
        actAs(alice)
        val blob = await<String> { ok, err -> api.restorePrivateKey(alice.password, ok, err) }.getOrThrow()
        val restored = CryptoManager.decryptPrivateKeyWithPassword(blob, alice.password)
        assertEquals(alice.keys.private.encoded.toList(), restored!!.encoded.toList())
        assertTrue(await<String> { ok, err -> api.restorePrivateKey("wrong", ok, err) }.isFailure)
    }

    @Test
    fun logoutForgetsTheUserWhileClearSessionKeepsIt() {
        actAs(register())
        ApiService.clearSession()
        ApiService.init(context)
        assertFalse(ApiService.hasActiveSession())
        assertTrue(ApiService.hasSavedUser())
        ApiService.logout(context)
        ApiService.init(context)
        assertFalse(ApiService.hasSavedUser())
    }

    @Test
    fun webSocketFrameReachesTheOtherUser() {
        val alice = register()
        val bob = register()
        val frames = LinkedBlockingQueue<String>()
        val opened = CountDownLatch(1)
        val bobSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(ServerConfig.wsUrl).header("Authorization", "Bearer ${bob.token}").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
                override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
            }
        )
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        actAs(alice)
        WebSocketManager.connect()
        repeat(100) { if (!WebSocketManager.isConnected) Thread.sleep(50) }
        WebSocketManager.sendCallOffer("call-1", bob.user.id, "v=0")

        val offer = generateSequence { frames.poll(5, TimeUnit.SECONDS) }
            .map { JSONObject(it) }.first { it.getString("type") == "call_offer" }.getJSONObject("data")
        assertEquals(alice.user.id, offer.getString("from"))
        assertEquals("v=0", offer.getString("sdp"))
        bobSocket.close(1000, null)
    }
}
