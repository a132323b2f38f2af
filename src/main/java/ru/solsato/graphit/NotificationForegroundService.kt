package ru.solsato.graphit

import android.app.Service
import android.content.Intent
import android.os.IBinder

// Placeholder declaration: the push issue replaces every body.
class NotificationForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = throw NotImplementedError("onStartCommand")
}
