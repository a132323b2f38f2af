/*
 * Reads the file-metadata reply for a message and builds one FileInfo from its data object, then
 * delivers it or an error string to the caller on the Android main thread. onFailure handles
 * network errors, logging them before it posts onError. onResponse parses only when the HTTP
 * status is successful and success is true. Every path, parse failures included, posts exactly one
 * of the two lambdas.
 */
package ru.solsato.graphit

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * Callback для обработки информации о файле по message_id
 * @param onSuccess Callback при успешном получении данных о файле
 *                  Возвращает FileInfo
 * @param onError Callback при ошибке
 */
internal class FileByMessageIdCallback(
    private val onSuccess: (FileInfo) -> Unit,
    private val onError: (String) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("ApiService", "❌ Failed to get file: ${e.message}")
        Handler(Looper.getMainLooper()).post {
            onError("Ошибка сети: ${e.message}")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string() ?: ""
        Log.d("ApiService", "📥 Response body: $body")

        try {
            val jsonResponse = JSONObject(body)

            if (response.isSuccessful && jsonResponse.getBoolean("success")) {
                val dataObject = jsonResponse.getJSONObject("data")

                // id, message_id, file_name, file_size, mime_type, download_url and uploaded_at
                // are required: if any is missing the constructor is never reached and the catch
                // reports a parse error. sender_id and receiver_id may be absent and then become
                // empty strings, so callers cannot tell a missing id from an empty one.
                val fileInfo = FileInfo(
                    id = dataObject.getString("id"),
                    message_id = dataObject.getString("message_id"),
                    file_name = dataObject.getString("file_name"),
                    file_size = dataObject.getLong("file_size"),
                    mime_type = dataObject.getString("mime_type"),
                    download_url = dataObject.getString("download_url"),
                    uploaded_at = dataObject.getString("uploaded_at"),
                    // Информация о пользователях
                    sender_id = if (dataObject.has("sender_id")) dataObject.getString("sender_id") else "",
                    receiver_id = if (dataObject.has("receiver_id")) dataObject.getString("receiver_id") else ""
                )

                // Logged only after construction succeeds, so this line in the log marks a fully
                // parsed reply.
                Log.d("ApiService", "✅ File info parsed: id=${fileInfo.id}, message_id=${fileInfo.message_id}")

                Handler(Looper.getMainLooper()).post {
                    onSuccess(fileInfo)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onError(
                        jsonResponse.optString("error", "Ошибка получения файла")
                    )
                }
            }

        } catch (e: Exception) {
            Log.e("ApiService", "❌ Parse error", e)
            Handler(Looper.getMainLooper()).post {
                onError("Ошибка парсинга ответа")
            }
        }
    }
}
