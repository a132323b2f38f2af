/*
 * Handles Firebase Cloud Messaging pushes and token refreshes for the app. A data payload is
 * processed on a background coroutine. File messages become a placeholder DisplayMessage built
 * from the payload. Other types trigger a server fetch of the conversation, decryption with the
 * user's private key and storage through MessageStorage, then a local notification. Notification
 * payloads are shown at once, and new tokens are saved to shared preferences before being
 * registered with the server.
 */
package ru.solsato.graphit

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.security.PrivateKey
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import ru.solsato.graphit.screens.DisplayMessage

class FCMService : FirebaseMessagingService() {
    internal val TAG = "FCMService"
    /**
     * The SupervisorJob means an exception in one launched job does not cancel the scope or the
     * other jobs running in it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onCreate() {
        super.onCreate()
        // The system may start this service in a process where no activity has loaded the session.
        ApiService(applicationContext)
    }

    /**
     * When a push carries both payloads and a message_id, both notifications use the same id, so
     * whichever is posted later replaces the other.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "📥 Получено FCM сообщение")

        // Если пришло data сообщение (наше основное)
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Data payload: ${remoteMessage.data}")
            // Network access and decryption run off the caller's thread here, so onMessageReceived
            // returns without waiting for them.
            serviceScope.launch {
                handleFCMMessage(remoteMessage.data)
            }
        }

        // Если пришло notification сообщение
        remoteMessage.notification?.let { notification ->
            showNotification(
                title = notification.title ?: "Новое сообщение",
                body = notification.body ?: "У вас новое сообщение",
                data = remoteMessage.data
            )
        }
    }

    private suspend fun handleFCMMessage(data: Map<String, String>) {
        // A payload missing message_id or sender_id is dropped entirely, so nothing is stored and
        // no notification is posted.
        val messageId = data["message_id"] ?: return
        val senderId = data["sender_id"] ?: return
        val senderName = data["sender_name"] ?: "Пользователь"
        val type = data["type"] ?: "text"

        Log.d(TAG, "📦 Обработка сообщения: $messageId от $senderName, тип: $type")

        // Создаем временное сообщение
        val displayMessage = if (type == "file") {
            // File messages are not fetched from the server. Their text comes from the payload's
            // file name, and receiver_id becomes an empty string when no current user is known.
            DisplayMessage(
                id = messageId,
                sender_id = senderId,
                receiver_id = ApiService.currentUserId ?: "",
                text = "📎 Файл: ${data["file_name"] ?: "Файл"}",
                timestamp = data["timestamp"] ?: "",
                is_read = false
            )
        } else {
            // Для текстовых сообщений нужно расшифровать полное сообщение
            // Загружаем полное сообщение с сервера
            loadFullMessage(messageId, senderId)
        }

        // Сохраняем в локальное хранилище
        displayMessage?.let {
            // displayMessage is null whenever loadFullMessage fails, so storage is skipped, but
            // the notification below is still posted.
            MessageStorage.saveMyMessage(applicationContext, it)
            Log.d(TAG, "✅ Сообщение сохранено")
        }

        // Показываем уведомление
        showNotification(
            title = senderName,
            body = if (type == "file") "📎 Вам отправили файл: ${data["file_name"] ?: "Файл"}" else "Новое сообщение",
            data = data
        )
    }

    /**
     * Takes the private key from the session, or else from the password kept for biometric unlock.
     * It then fetches the whole encrypted conversation with the sender, picks the entry whose id
     * matches and decrypts it. It returns null if there is no key, if the id is absent, or if any
     * exception occurs, including a decryption failure.
     */
    private suspend fun loadFullMessage(messageId: String, senderId: String): DisplayMessage? {
        // Получаем текущий приватный ключ
        val privateKey = SessionManager.getPrivateKey() ?: getPrivateKeyFromBiometric()
        privateKey ?: return null

        return withContext(Dispatchers.IO) {
            try {
                // Загружаем сообщения с сервера
                val api = ApiService(applicationContext)
                // Turns the callback API into a suspend call. onError resumes with an empty list,
                // so the search below finds nothing and the result is null rather than an
                // exception.
                val messages = suspendCancellableCoroutine<List<EncryptedMessageResponse>> { cont ->
                    api.getEncryptedMessages(
                        partnerId = senderId,
                        onSuccess = { cont.resume(it) },
                        onError = { error ->
                            Log.e(TAG, "Error loading full message: $error")
                            cont.resume(emptyList())
                        }
                    )
                }

                // Находим наше сообщение
                val ourMessage = messages.find { it.id == messageId }
                ourMessage?.let {
                    val decryptedText = CryptoManager.decryptMessage(
                        CryptoManager.EncryptedPackage(
                            encryptedData = it.encrypted_data,
                            encryptedKey = it.encrypted_key
                        ),
                        privateKey
                    )

                    DisplayMessage(
                        id = it.id,
                        sender_id = it.sender_id,
                        receiver_id = it.receiver_id,
                        text = decryptedText,
                        timestamp = it.timestamp,
                        is_read = it.is_read
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading full message", e)
                null
            }
        }
    }

    /**
     * Returns null when no biometric password is stored, which makes loadFullMessage give up.
     */
    private fun getPrivateKeyFromBiometric(): PrivateKey? {
        val password = CryptoManager.loadBiometricPassword(applicationContext)
        return password?.let { CryptoManager.loadPrivateKey(applicationContext, it) }
    }

    private fun showNotification(title: String, body: String, data: Map<String, String>) {
        // Создаем интент для открытия приложения
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP reuses
            // an existing MainActivity instead of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Передаем данные для открытия чата
            putExtra("open_chat", true)
            putExtra("chat_id", data["sender_id"])
            putExtra("chat_name", data["sender_name"])
            if (data["type"] == "file") {
                putExtra("message_type", "file")
                putExtra("file_id", data["file_id"])
                putExtra("file_name", data["file_name"])
            }
        }

        // The request code is the message_id hash, so different messages get separate
        // PendingIntents. With FLAG_UPDATE_CURRENT, payloads sharing a code overwrite each other's
        // extras; for example, every payload without message_id uses 0.
        val pendingIntent = PendingIntent.getActivity(
            this,
            data["message_id"]?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ID)
            .setSmallIcon(R.drawable.message)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)

        // Overrides the small icon set in the builder chain for file messages.
        if (data["type"] == "file") {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
        }

        // Показываем уведомление
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13. Below that, the
            // notification is posted without this check.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "❌ Notification permission not granted")
                return
            }
        }

        try {
            val notificationManager = NotificationManagerCompat.from(this)
            // Reusing the message_id hash means a repeated message_id replaces its earlier
            // notification. Payloads without one all share the id 1001, so each replaces the
            // previous one.
            notificationManager.notify(
                data["message_id"]?.hashCode() ?: 1001,
                builder.build()
            )
        } catch (e: SecurityException) {
            Log.e(TAG, "❌ SecurityException: notification permission denied", e)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to show notification", e)
        }
    }

    /**
     * The token is stored locally before the upload, so it is kept even if registration with the
     * server fails.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "🔥 Новый FCM токен")
        // Сохраняем токен
        getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .apply()

        // Отправляем на сервер
        sendTokenToServer(token)
    }

    private fun sendTokenToServer(token: String) {
        Log.d(TAG, "📤 Отправка токена на сервер")

        // Отправляем токен на сервер
        serviceScope.launch {
            try {
                // The try block only catches exceptions thrown while starting the request.
                // Failures reported later through onError are only logged, and the upload is not
                // retried.
                val api = ApiService(applicationContext)
                api.registerFCMToken(
                    token = token,
                    onSuccess = {
                        Log.d(TAG, "✅ Токен успешно отправлен на сервер")
                    },
                    onError = { error ->
                        Log.e(TAG, "❌ Ошибка отправки токена: $error")
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "❌ Исключение при отправке токена", e)
            }
        }
    }
}
