/*
 * Exercises the in-app update flow under Robolectric against the local HTTP server. Each test sets
 * the offered version with offer(), then launches MainActivity with resume(), and checks both the
 * on-screen texts and the final UpdateManager.updateState. setUp must run before resume() so the
 * signed-in session and a fresh update state exist when the activity starts. The offered version
 * is kept by the server between tests, so tearDown puts it back to 8.3.0. sameVersionShowsNothing
 * expects Idle for 8.3.0, so it relies on that version not being newer than the app's own.
 */
package ru.solsato.graphit

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update check on the chats screen against the stub's update manifest. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Signs a user in before the activity starts, so it opens on the chats screen. */
    @Before
    fun setUp() {
        TestSupport.useStub()
        TestSupport.actAs(TestSupport.register())
        UpdateManager.resetState()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
    }

    private val http = OkHttpClient()

    /**
     * The release notes include the version, so waitForText("Новые функции 9.9.9") only matches
     * the dialog for this particular offer and not one left over from earlier.
     */
    private fun offer(version: String) {
        val body = """{"version":"$version","release_notes":"Новые функции $version"}""".toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url(ServerConfig.baseUrl + "/admin/update").post(body).build()).execute().close()
    }

    /** Opens the app on the chats screen, which checks for updates as it resumes. */
    private fun resume() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Compose's waitUntil polls the condition and throws if it is still false after 10 000 ms.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Runs one more check to its end (the server's reply is posted to the main looper). A check the
     * resume started may still be running, and then this one returns at once: both are awaited.
     */
    private fun checkAgain() {
        var check: Job? = null
        scenario.onActivity { check = it.lifecycleScope.launch { UpdateManager.checkForUpdates(it) } }
        compose.waitUntil(10_000) {
            // Robolectric's main looper is paused, so the server reply posted to it only runs when
            // the looper is idled here on each poll.
            shadowOf(Looper.getMainLooper()).idle()
            check!!.isCompleted && UpdateManager.updateState.value !is UpdateState.Checking
        }
    }

    @After
    fun tearDown() {
        // Resets the server's offer, so a newer version from this test is not shown when the next
        // test resumes.
        offer("8.3.0")
        scenario.close()
        WebSocketManager.disconnect()
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        offer("9.9.9")
        resume()
        waitForText("Новые функции 9.9.9")
        compose.onNodeWithText("Обновить сейчас").performClick()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // single() also asserts that the click enqueued exactly one work item under this unique
        // name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("update_download_work").get().single()
        // The test driver does not treat work constraints as met until this call, so without it
        // the download would never start.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        waitForText("Установить")
        val file = (UpdateManager.updateState.value as UpdateState.Downloaded).file
        // Fetches the same APK straight from the server and compares bytes, which checks that the
        // saved file holds the full download.
        val served = http.newCall(Request.Builder().url(ServerConfig.baseUrl + "/updates/graphit-9.9.9.apk").build()).execute().body!!.bytes()
        assertArrayEquals(served, file.readBytes())

        // The package manager needs an activity that handles ACTION_VIEW with this content URI and
        // the APK MIME type; if the URI or type were different, the install intent would not
        // resolve.
        val installer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "installer"; name = "Install" } }
        val apkUri = Uri.parse("content://ru.solsato.graphit.provider/updates/graphit-update.apk")
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive"), installer
        )
        compose.onNodeWithText("Установить").performClick()
        // Robolectric records started activities instead of launching them; this returns the
        // intent sent by the "Установить" click.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(apkUri, started.data)
    }

    @Test
    fun skippedVersionIsNotOfferedAgain() {
        offer("9.9.8")
        resume()
        waitForText("Пропустить")
        compose.onNodeWithText("Пропустить").performClick()
        // After the skip, a new check for the same 9.9.8 offer must end in Idle with no dialog.
        checkAgain()
        assertEquals(UpdateState.Idle, UpdateManager.updateState.value)
        assertTrue(compose.onAllNodes(hasText("Пропустить")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun sameVersionShowsNothing() {
        offer("8.3.0")
        resume()
        checkAgain()
        assertEquals(UpdateState.Idle, UpdateManager.updateState.value)
        assertTrue(compose.onAllNodes(hasText("Обновить сейчас")).fetchSemanticsNodes().isEmpty())
    }
}
