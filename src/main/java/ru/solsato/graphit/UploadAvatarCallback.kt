/*
 * Parses the reply to an avatar upload and hands the caller either an absolute avatar URL or an
 * error text. Unlike the other callbacks here, it posts nothing to the main Looper, so both
 * callbacks run on the thread OkHttp invokes it on.
 */
package ru.solsato.graphit

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class UploadAvatarCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (String) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        onError("Ошибка сети: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string() ?: ""

        try {
            val json = JSONObject(body)
            val success = response.isSuccessful && json.getBoolean("success")

            if (success) {
                val data = json.getJSONObject("data")
                val avatarUrl = data.getString("avatar_url")
                // A relative path gets ServerConfig.baseUrl put in front: "/a.png" becomes baseUrl
                // followed by "/a.png". An "https" URL also passes this check.
                val fullUrl = if (avatarUrl.startsWith("http")) avatarUrl else "${ServerConfig.baseUrl}$avatarUrl"
                onSuccess(fullUrl)
            } else {
                onError(json.optString("error", "Ошибка загрузки"))
            }
        } catch (e: Exception) {
            onError("Ошибка парсинга")
        }
    }
}
