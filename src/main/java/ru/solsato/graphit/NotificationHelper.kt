/*
 * Posts message notifications on a single high-importance channel. showNotification checks the
 * runtime notification permission on Android 13 and later, creates the channel again, and wraps a
 * MainActivity intent that carries chat extras in a PendingIntent. The message id serves as both
 * the PendingIntent request code and the notification id.
 */
package ru.solsato.graphit

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * The "graphit_messages" channel that FCMService and NotificationWorker post on, and the message
 * notification whose tap opens the sender's chat.
 */
object NotificationHelper {
    /**
     * The foreground service posts on this id as well. Changing the string makes a new channel and
     * does not carry over the user's settings for the old one.
     */
    const val CHANNEL_ID = "graphit_messages"

    /**
     * Re-creating a channel with an id that already exists does not reset the importance the user
     * chose, so this can run before every post.
     */
    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Сообщения", NotificationManager.IMPORTANCE_HIGH)
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    fun showNotification(context: Context, title: String, message: String, senderId: String, senderName: String, messageId: Int) {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older systems skip
        // the check. When it is denied, the message is logged and dropped, and nothing is queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.e("NotificationHelper", "❌ Notification permission not granted")
            return
        }
        createNotificationChannel(context)
        // NEW_TASK is needed when the context is not an activity. CLEAR_TOP removes any activities
        // above an existing MainActivity in its task.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_chat", true)
            putExtra("chat_id", senderId)
            putExtra("chat_name", senderName)
        }
        // With messageId as the request code, pending intents for different messages stay
        // separate. If the same id repeats, FLAG_UPDATE_CURRENT overwrites the earlier intent's
        // extras.
        val pendingIntent = PendingIntent.getActivity(
            context, messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.message)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        // Posting twice with the same messageId replaces the notification already shown, so it
        // does not stack.
        NotificationManagerCompat.from(context).notify(messageId, notification)
    }
}
