/*
 * Starts and stops the notification foreground service and schedules a periodic WorkManager job as
 * a backup. registerDevice creates the notification channel, starts the service, then reports
 * success. An in-memory flag in this singleton stops startForegroundService from launching the
 * service twice until stopForegroundService clears it; the flag resets when the process restarts.
 * WorkManager's unique work name, not a flag, keeps the backup job from being duplicated.
 */
package ru.solsato.graphit

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object UnifiedPushManager {

    private const val TAG = "UnifiedPush"
    private const val PREFS_NAME = "graphit_push"

    // UnifiedPush Server
    val NTFY_URL get() = ServerConfig.baseUrl

    private var isForegroundServiceStarted = false
    private var isBackupWorkerStarted = false

    /**
     * Регистрация push-уведомлений для пользователя
     */
    fun registerDevice(context: Context, onComplete: (Boolean) -> Unit) {
        Log.d(TAG, "Starting notification service")

        // The channel is created before the service is started.
        NotificationHelper.createNotificationChannel(context)
        startForegroundService(context)

        // Always reports true; nothing in this path signals failure.
        onComplete(true)
    }

    /**
     * Запустить Foreground Service (один раз)
     */
    fun startForegroundService(context: Context) {
        if (isForegroundServiceStarted) {
            Log.d(TAG, "⚠️ Foreground Service already started, skipping")
            return
        }

        val serviceIntent = Intent(context, NotificationForegroundService::class.java)

        // From API 26 a service started this way must call startForeground soon after, while older
        // versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }

        isForegroundServiceStarted = true
        Log.d(TAG, "✅ Foreground Service запущен")
    }

    /**
     * Запустить WorkManager backup (каждые 2 часа)
     */
    fun startBackupWorker(context: Context) {
        val workManager = WorkManager.getInstance(context)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Runs every 2 hours only while a network is connected; a failed run retries with
        // exponential backoff starting at 1 minute.
        val workRequest = PeriodicWorkRequestBuilder<NotificationWorker>(2, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()

        // With UPDATE, a job already queued under this name is updated in place, so repeated calls
        // never stack duplicate jobs.
        workManager.enqueueUniquePeriodicWork(
            "notification_backup",
            ExistingPeriodicWorkPolicy.UPDATE,
            workRequest
        )

        Log.d(TAG, "✅ Backup WorkManager запущен (раз в 2 часа)")
    }

    /**
     * Остановить Foreground Service и сбросить флаги запуска
     */
    fun stopForegroundService(context: Context) {
        val serviceIntent = Intent(context, NotificationForegroundService::class.java)

        context.stopService(serviceIntent)

        isForegroundServiceStarted = false
        isBackupWorkerStarted = false

        Log.d(TAG, "🛑 Foreground Service остановлен")
    }

    /**
     * Генерация топика для пользователя (для UnifiedPush)
     */
    fun getUserTopic(userId: String): String {
        // For example, userId "42" gives "user_42".
        return "user_$userId"
    }
}
