/*
 * Tests the push paths against the stub without a running activity: FCMService.onMessageReceived,
 * NotificationWorker.doWork and FCMService.onNewToken. Before each test, setUp points the app at
 * the stub, grants POST_NOTIFICATIONS and creates the notification channel, so later posts can
 * succeed. Posted notifications are read back through Robolectric's shadow NotificationManager.
 * waitFor idles the main looper between checks so that callbacks the app posted get to run.
 */
package ru.solsato.graphit

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.google.firebase.messaging.RemoteMessage
import ru.solsato.graphit.TestSupport.actAs
import ru.solsato.graphit.TestSupport.register
import ru.solsato.graphit.TestSupport.sendText

/** FCM messages, the polling worker and token registration against the stub. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read returns the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        TestSupport.useStub()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationHelper.createNotificationChannel(app)
    }

    /**
     * Up to 500 checks 20 ms apart, about 10 s in all, idling the main looper before each; throws
     * if the condition never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun fcmMessageIsDecryptedIntoANotificationThatOpensTheChat() {
        val alice = register("Алиса")
        val bob = register("Боб")
        val sent = sendText(bob, alice, "Привет из пуша")
        // sendText left the sender signed in; the receiver must be the session so its private key
        // is in memory for decryption.
        actAs(alice)
        val message = RemoteMessage.Builder("server@fcm")
            .addData("message_id", sent.id).addData("sender_id", bob.user.id).addData("sender_name", "Боб")
            .build()
        Robolectric.buildService(FCMService::class.java).create().get().onMessageReceived(message)
        waitFor { notifications.isNotEmpty() }

        // The title comes from the sender_name in the payload and the body is fixed text, while
        // the decrypted text is stored locally under the message id.
        val notification = notifications.single()
        assertEquals("Боб", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Новое сообщение", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Привет из пуша", MessageStorage.getMessageById(app, sent.id)!!.text)
        // savedIntent is the Intent inside the notification's PendingIntent; launching
        // MainActivity with it must show the message.
        val tap = shadowOf(notification.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Привет из пуша")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun workerShowsEachMessageOnce() {
        val alice = register("Алиса")
        val bob = register("Боб")
        sendText(bob, alice, "Сообщение для воркера")
        actAs(alice)
        val worker = TestListenableWorkerBuilder<NotificationWorker>(app).build()
        // doWork is a suspend function, so runBlocking runs it to completion on the test thread.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // The server can't read the encrypted text: the topic names the sender.
        assertEquals(listOf("Боб"), notifications.map { it.extras.getString(Notification.EXTRA_TITLE) })

        // A second worker over the same server state must post nothing new, so the count stays at
        // 1.
        val again = TestListenableWorkerBuilder<NotificationWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { again.doWork() })
        assertEquals(1, notifications.size)
    }

    @Test
    fun newTokenReachesTheServer() {
        val alice = register()
        actAs(alice)
        // The token includes the user id, so the value read back can only have come from this
        // account.
        Robolectric.buildService(FCMService::class.java).create().get().onNewToken("token-${alice.user.id}")
        // The upload is asynchronous, so the stub's admin endpoint is polled until it reports the
        // token.
        waitFor { TestSupport.serverFcmToken(alice.user.id) == "token-${alice.user.id}" }
    }
}
