/*
 * Parses the chat file list reply into FileInfo objects and delivers either the list or an error
 * text on the main thread. The reply counts as good only when the HTTP status is successful and
 * the JSON flag success is true; otherwise the server's error field, or a default, is reported.
 * Any exception while parsing becomes a single generic parse error, so one bad entry drops the
 * whole list.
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

class ApiServiceGetChatFilesCallback(
    private val onError: (String) -> Unit,
    private val onSuccess: (List<FileInfo>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post { onError("Ошибка сети: ${e.message}") }
    }

    override fun onResponse(call: Call, response: Response) {
        val responseBody = response.body?.string() ?: ""
        try {
            val json = JSONObject(responseBody)
            // A missing success key makes getBoolean throw, so such a body falls to the
            // parse-error branch rather than the server-error branch.
            if (response.isSuccessful && json.getBoolean("success")) {
                val dataArray = json.getJSONArray("data")
                val files = mutableListOf<FileInfo>()
                for (i in 0 until dataArray.length()) {
                    val fileObj = dataArray.getJSONObject(i)
                    // Only the presence of the key decides encryption: an entry carrying
                    // encrypted_aes_key gets is_encrypted true, one without it gets a null key and
                    // false.
                    val hasEncryptedKey = fileObj.has("encrypted_aes_key")
                    val encryptedKey = if (hasEncryptedKey) fileObj.getString("encrypted_aes_key") else null
                    files.add(
                        FileInfo(
                            id = fileObj.getString("id"),
                            message_id = fileObj.getString("message_id"),
                            file_name = fileObj.getString("file_name"),
                            file_size = fileObj.getLong("file_size"),
                            mime_type = fileObj.getString("mime_type"),
                            download_url = fileObj.getString("download_url"),
                            uploaded_at = fileObj.getString("uploaded_at"),
                            sender_id = if (fileObj.has("sender_id")) fileObj.getString("sender_id") else "",
                            receiver_id = if (fileObj.has("receiver_id")) fileObj.getString("receiver_id") else "",
                            encrypted_aes_key = encryptedKey,
                            is_encrypted = encryptedKey != null
                        )
                    )
                }
                // onSuccess runs later on the main thread, so an exception it throws is not caught
                // by the handler below.
                Handler(Looper.getMainLooper()).post { onSuccess(files) }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onError(json.optString("error", "Ошибка получения файлов"))
                }
            }
        } catch (e: Exception) {
            Log.e("ApiService", "Parse error", e)
            Handler(Looper.getMainLooper()).post { onError("Ошибка парсинга ответа") }
        }
    }
}
