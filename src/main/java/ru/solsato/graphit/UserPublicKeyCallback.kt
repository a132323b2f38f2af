/*
 * Reads a user's public key as the plain string in the reply's data field and posts it, or an
 * error string, to the Android main thread.
 */
package ru.solsato.graphit

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Callback
import org.json.JSONObject

internal class UserPublicKeyCallback(
    private val onSuccess: (String) -> Unit,
    private val onError: (String) -> Unit
) : Callback {

    override fun onFailure(call: okhttp3.Call, e: IOException) {
        Handler(Looper.getMainLooper()).post {
            onError("Ошибка сети: ${e.message}")
        }
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        // An empty or non-JSON body makes the JSONObject constructor below throw, and it is
        // reported as a parse error.
        val body = response.body?.string() ?: ""

        try {
            val json = JSONObject(body)

            if (response.isSuccessful && json.getBoolean("success")) {
                // Read here, so a reply without "data" is reported as a parse error below.
                val publicKey = json.getString("data")
                Handler(Looper.getMainLooper()).post {
                    onSuccess(publicKey)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onError(json.optString("error", "Ошибка"))
                }
            }
        } catch (e: Exception) {
            Handler(Looper.getMainLooper()).post {
                // The exception's detail is dropped here, so the caller gets only this fixed text.
                onError("Ошибка парсинга")
            }
        }
    }
}
