/*
 * Extracts a user's avatar URL from an OkHttp reply and passes it to the caller, calling both
 * lambdas directly on the thread OkHttp delivers the result on rather than on the main thread.
 */
package ru.solsato.graphit

import java.io.IOException
import okhttp3.Callback
import org.json.JSONObject

internal class UserAvatarUrlCallback(
    private val onSuccess: (avatarUrl: String?) -> Unit,
    private val onError: (error: String) -> Unit
) : Callback {

    override fun onFailure(call: okhttp3.Call, e: IOException) {
        // The raw exception message is passed on with no prefix; a null message becomes the text
        // null.
        onError(e.message.toString())
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        val body = response.body?.string() ?: ""
        try {
            val json = JSONObject(body)
            if (response.isSuccessful && json.getBoolean("success")) {
                val data = json.getJSONObject("data")
                // An absent avatar_url and a JSON null both yield null.
                val avatarUrl = if (data.has("avatar_url") && !data.isNull("avatar_url")) {
                    data.getString("avatar_url")
                } else null
                onSuccess(avatarUrl)
            } else {
                onError(json.optString("error", "Ошибка получения аватарки"))
            }
        } catch (e: Exception) {
            // Если не удалось распарсить, возвращаем null
            onSuccess(null)
        }
    }
}
