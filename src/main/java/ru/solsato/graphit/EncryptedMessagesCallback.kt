/*
 * Turns an OkHttp reply into a list of EncryptedMessageResponse and delivers it, or an error
 * string, on the Android main thread. Each item of the data array is parsed by
 * EncryptedMessageResponse.fromJson. A reply is accepted only with a successful HTTP status and
 * success set to true.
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
 * Callback для обработки списка зашифрованных сообщений
 *
 * @param onSuccess Callback при успешном получении списка сообщений
 *                  Возвращает List<EncryptedMessageResponse>
 * @param onError Callback при ошибке
 */
internal class EncryptedMessagesCallback(
    private val onSuccess: (List<EncryptedMessageResponse>) -> Unit,
    private val onError: (String) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post {
            onError("Ошибка сети: ${e.message}")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string() ?: ""
        Log.d("ApiService", "📥 Raw messages response: $body")

        try {
            val jsonResponse = JSONObject(body)

            if (response.isSuccessful && jsonResponse.getBoolean("success")) {
                val dataArray = jsonResponse.getJSONArray("data")

                val messages = mutableListOf<EncryptedMessageResponse>()

                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    // If fromJson throws for any item, the catch below reports the whole list as a
                    // parse error, and no partial list is delivered.
                    val message = EncryptedMessageResponse.fromJson(item)
                    messages.add(message)
                }

                Handler(Looper.getMainLooper()).post {
                    onSuccess(messages)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onError(
                        jsonResponse.optString("error", "Ошибка")
                    )
                }
            }

        } catch (e: Exception) {
            Log.e("ApiService", "Parse error", e)
            Handler(Looper.getMainLooper()).post {
                // The exception message is appended to the text, so the caller sees what failed to
                // parse.
                onError("Ошибка парсинга: ${e.message}")
            }
        }
    }
}
