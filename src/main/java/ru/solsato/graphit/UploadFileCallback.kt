/*
 * Finishes a file upload by deleting tempFile, then turns the reply into a FileUploadData or an
 * error message, which is posted to the main thread. Network and parse failures are also logged
 * under the ApiService tag. The mimeType given to the constructor is used only when the reply
 * leaves it out.
 */
package ru.solsato.graphit

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class UploadFileCallback(
    private val tempFile: File,
    private val onError: (String) -> Unit,
    private val mimeType: String,
    private val onSuccess: (FileUploadData) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The temp file is deleted on every outcome, both here and in onResponse.
        tempFile.delete()
        Log.e("ApiService", "Upload failed", e)
        Handler(Looper.getMainLooper()).post {
            onError("Ошибка сети: ${e.message}")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string() ?: ""
        // The file is deleted after the body has been read but before any check can return.
        tempFile.delete()

        try {
            // Проверка 401 для авторизации
            if (response.code == 401) {
                Handler(Looper.getMainLooper()).post {
                    onError("Ошибка авторизации. Попробуйте перезайти.")
                }
                return
            }

            val json = JSONObject(body)
            val success = response.isSuccessful && json.getBoolean("success")

            if (success) {
                val data = json.getJSONObject("data")
                val fileData = FileUploadData(
                    message_id = data.getString("message_id"),
                    file_id = data.getString("file_id"),
                    file_name = data.getString("file_name"),
                    file_size = data.getLong("file_size"),
                    download_url = data.getString("download_url"),
                    timestamp = if (data.has("timestamp")) data.optString("timestamp") else null,
                    mime_type = if (data.has("mime_type")) data.optString("mime_type") else mimeType
                )
                Handler(Looper.getMainLooper()).post {
                    onSuccess(fileData)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onError(json.optString("error", "Ошибка загрузки"))
                }
            }
        } catch (e: Exception) {
            Log.e("ApiService", "Parse error", e)
            Handler(Looper.getMainLooper()).post {
                onError("Ошибка парсинга ответа")
            }
        }
    }
}
