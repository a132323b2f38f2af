/*
 * Turns the server's reply to an encrypted-message send into a success or an error callback, and
 * posts each one to the main thread through a Handler on the main Looper. OkHttp calls onFailure
 * for transport errors and onResponse otherwise. The body is read once as a string and parsed as
 * JSON, and the data object is mapped field by field to an EncryptedMessageResponse.
 */
package ru.solsato.graphit

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class SendEncryptedMessageCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (EncryptedMessageResponse) -> Unit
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
            // A reply counts as success only with a 2xx status and a true success field. On a
            // non-2xx status, && skips the flag, so an error reply without success still reaches
            // the else branch.
            val success = response.isSuccessful && json.getBoolean("success")

            if (success) {
                val data = json.getJSONObject("data")

                Handler(Looper.getMainLooper()).post {
                    onSuccess(
                        EncryptedMessageResponse(
                            id = data.getString("id"),
                            sender_id = data.getString("sender_id"),
                            receiver_id = data.getString("receiver_id"),
                            encrypted_data = data.getString("encrypted_data"),
                            encrypted_key = data.getString("encrypted_key"),
                            timestamp = data.getString("timestamp"),
                            is_read = data.getBoolean("is_read")
                        )
                    )
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onError(json.optString("error", "Ошибка отправки"))
                }
            }
        } catch (e: Exception) {
            // An empty or non-JSON body ends up here, as does a 2xx reply that has no success
            // field.
            Handler(Looper.getMainLooper()).post {
                onError("Ошибка парсинга")
            }
        }
    }
}
