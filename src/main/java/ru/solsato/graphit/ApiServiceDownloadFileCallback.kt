/*
 * Handles the reply to a file download and reports through lambdas posted to the main thread. A
 * failed status becomes an error text from the JSON body or the status code. A successful response
 * is named from its Content-Disposition header, falling back to file_<fileId>, and passed with
 * onProgress to saveResponseToFile.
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

class ApiServiceDownloadFileCallback(
    private val onError: (String) -> Unit,
    private val service: ApiService,
    private val fileId: String,
    private val onProgress: (Int) -> Unit,
    private val onSuccess: (File) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post { onError("Ошибка сети: ${e.message}") }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            // The body is read as text only on this branch, because the success path must hand the
            // unread response to saveResponseToFile.
            val responseBody = response.body?.string() ?: ""
            try {
                val json = JSONObject(responseBody)
                Handler(Looper.getMainLooper()).post {
                    onError(json.optString("error", "Ошибка скачивания"))
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    onError("Ошибка скачивания: ${response.code}")
                }
            }
            return
        }

        val contentDisposition = response.header("Content-Disposition")
        val fileName = service.extractFileName(contentDisposition ?: "") ?: "file_$fileId"

        try {
            val file = service.saveResponseToFile(response, fileName, onProgress)
            Handler(Looper.getMainLooper()).post { onSuccess(file) }
        } catch (e: Exception) {
            Log.e("ApiService", "Save file error", e)
            Handler(Looper.getMainLooper()).post { onError("Ошибка сохранения файла: ${e.message}") }
        }
    }
}
