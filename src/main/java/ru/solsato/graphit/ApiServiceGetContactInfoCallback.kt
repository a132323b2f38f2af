/*
 * Parses the reply for one contact and reports a Contact, null for no contact, or an error
 * message, always on the main thread. A successful status with success true and a non-empty data
 * object yields a Contact. An empty or absent data object yields null, which is a normal result
 * rather than an error.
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

class ApiServiceGetContactInfoCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (Contact?) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post { onError("Ошибка сети: ${e.message}") }
    }

    override fun onResponse(call: Call, response: Response) {
        val responseBody = response.body?.string() ?: ""
        Log.d("ApiService", "Get contact info response: $responseBody")
        try {
            val json = JSONObject(responseBody)
            if (response.isSuccessful && json.getBoolean("success")) {
                val data = json.optJSONObject("data")
                // optJSONObject returns null when data is missing or not an object, so
                // {"success":true,"data":{}} and a reply without data both reach onSuccess(null).
                if (data != null && data.length() > 0) {
                    // Every field but custom_name is required; a missing one throws and is
                    // reported as a parse error, not as a null contact. custom_name is null when
                    // absent or JSON null.
                    val contact = Contact(
                        id = data.getInt("id"),
                        userId = data.getString("user_id"),
                        contactId = data.getString("contact_id"),
                        contactName = data.getString("contact_name"),
                        contactNickname = data.getString("contact_nickname"),
                        contactCreatedAt = data.getString("contact_created_at"),
                        createdAt = data.getString("created_at"),
                        updatedAt = data.getString("updated_at"),
                        customName = if (data.has("custom_name") && !data.isNull("custom_name")) data.getString("custom_name") else null
                    )
                    Handler(Looper.getMainLooper()).post { onSuccess(contact) }
                } else {
                    Handler(Looper.getMainLooper()).post { onSuccess(null) }
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onError(json.optString("error", "Ошибка получения контакта"))
                }
            }
        } catch (e: Exception) {
            Log.e("ApiService", "Parse error", e)
            Handler(Looper.getMainLooper()).post { onError("Ошибка парсинга ответа") }
        }
    }
}
