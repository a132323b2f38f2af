package ru.solsato.graphit

import android.content.Context

// Placeholder declaration: the push issue replaces every body.
object NotificationHelper {
    fun createNotificationChannel(context: Context): Unit = throw NotImplementedError("createNotificationChannel")
    fun showNotification(context: Context, title: String, message: String, senderId: String, senderName: String, messageId: Int): Unit = throw NotImplementedError("showNotification")
}
