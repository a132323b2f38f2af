/*
 * Runs as a WorkManager coroutine job that makes one poll of the user's topic on the server, shows
 * a notification for each received message event, and remembers the newest message id so the next
 * run asks only for later messages. doWork constructs ApiService, waits for its static token and
 * user id, reads the saved id and calls listenForNotifications. That method issues a blocking
 * OkHttp GET, splits the body into one JSON object per line and hands each message to
 * processMessage. Its ListenResult becomes success or retry in doWork. The only persisted state is
 * the per-user key last_message_<userId>, which doWork writes and the 400 branch removes.
 */
package ru.solsato.graphit

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class NotificationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    /**
     * Holds the last processed message id for each user under keys of the form
     * last_message_<userId>.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("ntfy_prefs", Context.MODE_PRIVATE)
    
    /**
     * Returns null when nothing was saved yet, which makes the next poll request without a since
     * parameter.
     */
    private fun getLastMessageId(userId: String): String? {
        return prefs.getString("last_message_$userId", null)
    }
    
    /**
     * apply writes asynchronously, and putting a null value removes the key, as SharedPreferences
     * defines.
     */
    private fun saveLastMessageId(userId: String, messageId: String?) {
        prefs.edit().putString("last_message_$userId", messageId).apply()
    }
    
    /**
     * Every outcome except a successful poll, including any thrown exception, ends in
     * Result.retry, leaving rescheduling to WorkManager.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // WorkManager may run this in a process where no activity has loaded the session.
        ApiService(applicationContext)
        try {
            // Ждём до 30 секунд, пока не появятся токен и user_id
            if (!waitForToken()) {
                return@withContext Result.retry()
            }
            
            // Non-null here because waitForToken returned true only after it saw currentUserId
            // set.
            val userId = ApiService.currentUserId!!
            Log.d(TAG, "Worker checking for user: $userId")
            
            val lastMessageId = getLastMessageId(userId)
            val result = listenForNotifications(userId, lastMessageId)
            
            if (result.success) {
                // An id is saved only when the body held at least one message event; an empty or
                // message-less poll keeps the previous id.
                if (result.lastMessageId != null) {
                    saveLastMessageId(userId, result.lastMessageId)
                }
                Result.success()
            } else {
                Result.retry()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Worker error", e)
            Result.retry()
        }
    }
    
    /**
     * Checks once per second for up to MAX_TOKEN_WAIT_SECONDS checks and returns true as soon as
     * both statics are set; progress is logged on every fifth check (5, 10 … 30), and false comes
     * after the last one-second delay, so roughly 30s in total.
     */
    private suspend fun waitForToken(): Boolean {
        for (i in 1..MAX_TOKEN_WAIT_SECONDS) {
            if (ApiService.token != null && ApiService.currentUserId != null) {
                Log.d(TAG, "Token available after ${i}s")
                return true
            }
            if (i % 5 == 0) {
                Log.d(TAG, "Still waiting for token... ($i/${MAX_TOKEN_WAIT_SECONDS}s)")
            }
            delay(1000)
        }
        return false
    }
    
    private fun calculateBackoffDelay(consecutiveErrors: Int): Long {
        // Экспоненциальная задержка: 5с, 10с, 20с, 40с, 80с... максимум 300с (5 минут)
        return minOf(BASE_ERROR_DELAY_SECONDS * (1L shl consecutiveErrors - 1), 300L)
    }
    
    private suspend fun listenForNotifications(
        userId: String, 
        lastProcessedMessageId: String?
    ): ListenResult {
        val topic = UnifiedPushManager.getUserTopic(userId)
        
        // With a saved id the query adds since=<id> so that only later messages are requested;
        // without one there is no since filter.
        val url = if (lastProcessedMessageId != null) {
            "${ServerConfig.baseUrl}/$topic/json?poll=1&since=$lastProcessedMessageId"
        } else {
            "${ServerConfig.baseUrl}/$topic/json?poll=1"
        }
        
        Log.d(TAG, "Listening to: $url")
        Log.d(TAG, "Last message ID: $lastProcessedMessageId")
        
        // A new client is built on each poll; these timeouts bound how long the blocking call can
        // stall, and a timeout exception is later mapped to a successful result.
        val client = OkHttpClient.Builder()
            .readTimeout(35, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .build()
        
        val request = Request.Builder()
            .url(url)
            .get()
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", "Graphit-Android/1.0")
            .build()
        
        return try {
            // execute blocks the calling thread, which here is an IO dispatcher thread because
            // doWork wraps everything in withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            Log.d(TAG, "Response code: ${response.code}")
            // Only the 200 branch reads the body, which closes it; the others close it here.
            if (response.code != 200) response.close()
            
            when (response.code) {
                200 -> {
                    // string() reads the whole body and closes it; a missing body becomes null and
                    // takes the empty-response path.
                    val body = response.body?.string()

                    if (body.isNullOrEmpty()) {
                        Log.d(TAG, "Empty response")
                        return ListenResult(true)
                    }

                    Log.d(TAG, "Received response length: ${body.length}")
                    var latestMessageId: String? = null
                    // Each non-blank line is one JSON object; blank lines, such as the one after a
                    // trailing newline, are dropped before parsing.
                    val lines = body.split("\n").filter { it.isNotBlank() }
                    Log.d(TAG, "Processing ${lines.size} messages")
                    // Lines are handled in order, so latestMessageId ends as the id of the last
                    // message event, e.g. ids a, b, c leave c.
                    for (line in lines) {
                        // A malformed line is logged and skipped, so one bad line does not lose
                        // the rest of the batch.
                        try {
                            val json = JSONObject(line)
                            when (val event = json.optString("event")) {
                                "message" -> {
                                    // getString throws when id is absent, so such a line neither
                                    // updates latestMessageId nor reaches processMessage.
                                    latestMessageId = json.getString("id")
                                    processMessage(json)
                                }
                                "keepalive" -> Log.d(TAG, "Keepalive received")
                                "open"      -> Log.d(TAG, "Connection opened")
                                else        -> Log.d(TAG, "Unknown event type: $event")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to parse line: $line", e)
                        }
                    }

                    ListenResult(true, latestMessageId)
                }
                304 -> {
                    Log.d(TAG, "No new messages (304)")
                    ListenResult(true)
                }
                400 -> {
                    Log.e(TAG, "Bad request (400) - check URL format")
                    // Если since неверный, сбросим его
                    if (lastProcessedMessageId != null) {
                        Log.d(TAG, "Retrying without since parameter")
                        // Removing the key makes the next retry poll without since, while this
                        // attempt still returns failure.
                        prefs.edit().remove("last_message_$userId").apply()
                    }
                    ListenResult(false)
                }
                404 -> {
                    Log.e(TAG, "Topic not found (404) - check topic name: $topic")
                    ListenResult(false)
                }
                429 -> {
                    Log.e(TAG, "Rate limited (429)")
                    ListenResult(false)
                }
                else -> {
                    Log.e(TAG, "HTTP error: ${response.code}")
                    ListenResult(false)
                }
            }
        } catch (e: Exception) {
            // The exception is classified only by its message text: one containing timeout or
            // Canceled counts as a normal end of the poll and returns success with no new id,
            // while anything else returns failure and leads to retry.
            when {
                e.message?.contains("timeout") == true -> {
                    Log.d(TAG, "Timeout - normal for long-polling")
                    ListenResult(true)
                }
                e.message?.contains("Canceled") == true -> {
                    Log.d(TAG, "Request canceled")
                    ListenResult(true)
                }
                else -> {
                    Log.e(TAG, "Connection error", e)
                    ListenResult(false)
                }
            }
        }
    }
    
    /**
     * Missing title, message, sender id and sender name fall back to defaults, and the id string's
     * hashCode becomes the notification id, so equal message ids give equal notification ids; any
     * exception is logged and swallowed so the caller's loop goes on.
     */
    private fun processMessage(json: JSONObject) {
        try {
            val title = json.optString("title", "Новое сообщение")
            val message = json.optString("message", "У вас новое сообщение")
            val messageId = json.getString("id")
            val senderId = json.optString("sender_id", "")
            val senderName = json.optString("sender_name", "Пользователь")
            
            Log.d(TAG, "📢 PROCESSING MESSAGE - about to show notification")
            Log.d(TAG, "   title: $title, message: $message, sender: $senderName")
            // On API 33 and above the permission state is only logged; the notification is
            // attempted either way.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                Log.d(TAG, "   hasNotificationPermission: ${androidx.core.content.ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED}")
            }
            
            NotificationHelper.showNotification(
                context = applicationContext,
                title = title,
                message = message,
                senderId = senderId,
                senderName = senderName,
                messageId = messageId.hashCode()
            )
            
            Log.d(TAG, "✅ Notification shown")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to process message", e)
        }
    }
    
    /**
     * success decides success or retry in doWork; lastMessageId is non-null only when a 200 body
     * contained a message event.
     */
    data class ListenResult(
        val success: Boolean,
        val lastMessageId: String? = null
    )
    
    companion object {
        private const val TAG = "NotificationWorker"
        private const val MAX_CONSECUTIVE_ERRORS = 10
        private const val SUCCESS_DELAY_MS = 2000L
        /**
         * Number of one-second checks waitForToken makes.
         */
        private const val MAX_TOKEN_WAIT_SECONDS = 30
        private const val BASE_ERROR_DELAY_SECONDS = 5L
    }
}
