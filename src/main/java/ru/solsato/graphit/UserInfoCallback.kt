/*
 * Builds a User from an OkHttp user-info reply and posts either it or an error string to the main
 * thread. A reply is accepted only when the HTTP status is successful and success is true. The
 * data object must then carry id, first_name, nickname and created_at.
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
 * Callback для обработки информации о пользователе
 *
 * @param onSuccess Callback при успешном получении данных пользователя
 * @param onError Callback при ошибке
 */
internal class UserInfoCallback(
    private val onSuccess: (user: User) -> Unit,
    private val onError: (String) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // The exception is logged with its stack trace, while the UI gets only the shorter
        // message.
        Log.e("ApiService", "❌ Failed to get user info", e)
        Handler(Looper.getMainLooper()).post {
            onError("Ошибка сети: ${e.message}")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string() ?: ""
        Log.d("ApiService", "📥 Get user info response: $body")

        try {
            val jsonResponse = JSONObject(body)

            if (response.isSuccessful && jsonResponse.getBoolean("success")) {
                val dataObject = jsonResponse.getJSONObject("data")

                // If any of the four fields is missing, getString throws, and the catch turns that
                // into the generic parse-error message.
                val user = User(
                    id = dataObject.getString("id"),
                    first_name = dataObject.getString("first_name"),
                    nickname = dataObject.getString("nickname"),
                    created_at = dataObject.getString("created_at")
                )

                Handler(Looper.getMainLooper()).post {
                    onSuccess(user)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onError(
                        jsonResponse.optString("error", "Ошибка получения пользователя")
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
