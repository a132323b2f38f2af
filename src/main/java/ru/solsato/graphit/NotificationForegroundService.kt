package ru.solsato.graphit

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Keeps the process in the foreground while a session exists, so messages keep arriving over the
 * live connection; its ongoing notification sits on the messages channel.
 */
class NotificationForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationHelper.createNotificationChannel(this)
        val notification = NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ID)
            .setSmallIcon(R.drawable.message)
            .setContentTitle("Graphit")
            .setContentText("Уведомления о сообщениях включены")
            .setOngoing(true)
            .build()
        startForeground(1, notification)
        return START_STICKY
    }
}
