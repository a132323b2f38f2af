/*
 * Parses an OkHttp contacts reply into Contact objects and hands the result to one of two caller
 * lambdas. Both onFailure and onResponse post to the main looper, so onSuccess and onError run on
 * the Android main thread and can touch UI. A reply counts as success only when the HTTP status is
 * successful and the JSON field success is true. Anything else goes to onError with the server's
 * error text or a default message.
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

internal class ContactsCallback(
    private val onSuccess: (List<Contact>) -> Unit,
    private val onError: (String) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post {
            onError("Ошибка сети: ${e.message}")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once. A missing body becomes an empty string, which JSONObject
        // rejects, so it ends in the parse-error branch.
        val body = response.body?.string() ?: ""

        Log.d("ApiService", "Get contacts response: $body")

        try {
            val jsonResponse = JSONObject(body)

            if (response.isSuccessful && jsonResponse.getBoolean("success")) {
                val dataArray = jsonResponse.getJSONArray("data")

                val contacts = mutableListOf<Contact>()

                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)

                    // Обрабатываем avatar_url
                    var avatarUrl = item.optString("avatar_url").takeIf { it.isNotEmpty() }

                    // Добавляем базовый URL, если сервер вернул относительный путь
                    if (avatarUrl != null && !avatarUrl.startsWith("http")) {
                        // For example, /uploads/a.png becomes baseUrl followed by that path, while
                        // a value starting with http is kept as is; an empty value was already
                        // turned into null and stays null.
                        avatarUrl = "${ServerConfig.baseUrl}$avatarUrl"
                    }

                    // A missing required field throws, so one bad item drops the whole list
                    // instead of just that item; custom_name is null when absent or JSON null.
                    val contact = Contact(
                        id = item.getInt("id"),
                        userId = item.getString("user_id"),
                        contactId = item.getString("contact_id"),
                        contactName = item.getString("contact_name"),
                        contactNickname = item.getString("contact_nickname"),
                        contactCreatedAt = item.getString("contact_created_at"),
                        createdAt = item.getString("created_at"),
                        updatedAt = item.getString("updated_at"),
                        customName = if (item.isNull("custom_name")) null else item.getString("custom_name"),
                        avatar_url = avatarUrl
                    )
                    contacts.add(contact)
                }

                Handler(Looper.getMainLooper()).post {
                    onSuccess(contacts)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onError(
                        jsonResponse.optString("error", "Ошибка получения контактов")
                    )
                }
            }

        } catch (e: Exception) {
            // Any exception lands here, including a non-JSON body sent with a failed HTTP status,
            // so callers get this generic message instead of the server's error.
            Log.e("ApiService", "Parse error", e)
            Handler(Looper.getMainLooper()).post {
                onError("Ошибка парсинга ответа")
            }
        }
    }
}
