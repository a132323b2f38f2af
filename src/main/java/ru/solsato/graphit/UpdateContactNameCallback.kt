/*
 * Reports whether a contact-name update succeeded, posting either a no-argument success callback
 * or an error message to the main thread. The reply counts as success only with a 2xx status and a
 * true success field; otherwise the server's error text, or a fixed default, is passed on.
 */
package ru.solsato.graphit

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class UpdateContactNameCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: () -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post {
            onError("Ошибка сети: ${e.message}")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string() ?: ""

        try {
            val json = JSONObject(body)
            val success = response.isSuccessful && json.getBoolean("success")

            if (success) {
                Handler(Looper.getMainLooper()).post {
                    onSuccess()
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onError(json.optString("error", "Ошибка обновления имени"))
                }
            }
        } catch (e: Exception) {
            // Reached when the body is empty or is not JSON.
            Handler(Looper.getMainLooper()).post {
                onError("Ошибка парсинга ответа")
            }
        }
    }
}
