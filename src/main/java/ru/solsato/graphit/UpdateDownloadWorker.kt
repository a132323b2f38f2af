/*
 * Downloads an APK as a WorkManager coroutine worker, taking the URL from the "download_url" input
 * key and saving it in the app's external "updates" directory. doWork checks the input, hands the
 * transfer to downloadApk on the IO dispatcher, and turns a null or missing file into a failure.
 * On success it publishes progress 100 with is_downloaded and returns the file's absolute path
 * under "file_path". downloadApk streams the HTTP body in 8 KB chunks into a fixed file name and
 * reports percentages while it reads. It deletes the partial file when the work is stopped or an
 * exception is thrown.
 */
package ru.solsato.graphit

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateDownloadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "UpdateDownloadWorker"
    }

    override suspend fun doWork(): Result {
        val downloadUrl = inputData.getString("download_url")

        // A null or empty URL ends the work at once as a failure, before any network access.
        if (downloadUrl.isNullOrEmpty()) {
            Log.e(TAG, "❌ download_url is null or empty")
            return Result.failure()
        }

        Log.d(TAG, "🚀 Worker начал загрузку: $downloadUrl")

        return try {
            val apkFile = downloadApk(downloadUrl)

            // downloadApk returns null for a non-200 status, unavailable storage, stopping, or any
            // caught exception, so all of these end here as a failure.
            if (apkFile == null || !apkFile.exists()) {
                Log.e(TAG, "❌ Worker: файл не получен")
                return Result.failure()
            }

            Log.d(TAG, "✅ Worker: загрузка завершена, файл: ${apkFile.absolutePath}")

            // Progress is set to 100 here even when the loop reported less or nothing, for example
            // when the server sent no length.
            setProgress(Data.Builder()
                .putInt("progress", 100)
                .putBoolean("is_downloaded", true)
                .build())

            // The absolute path of the APK is returned under the "file_path" output key.
            Result.success(
                Data.Builder()
                    .putString("file_path", apkFile.absolutePath)
                    .build()
            )
        } catch (e: Exception) {
            Log.e(TAG, "💥 Worker: ошибка загрузки", e)
            Result.failure()
        }
    }

    private suspend fun downloadApk(downloadUrl: String): File? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        var output: FileOutputStream? = null
        var apkFile: File? = null

        try {
            val url = URL(downloadUrl)
            connection = url.openConnection() as HttpURLConnection
            // Both values are in milliseconds: 30 s to connect and 60 s of waiting on any single
            // read.
            connection.connectTimeout = 30000
            connection.readTimeout = 60000
            connection.connect()

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "❌ Сервер вернул HTTP ${connection.responseCode}")
                return@withContext null
            }

            // contentLength is -1 when the server sends no length, which turns off percentage
            // reporting in the loop.
            val fileLength = connection.contentLength
            val input = connection.inputStream
            val updatesDir = applicationContext.getExternalFilesDir("updates")

            if (updatesDir == null) {
                Log.e(TAG, "❌ Не удалось получить updatesDir")
                return@withContext null
            }

            if (!updatesDir.exists()) {
                updatesDir.mkdirs()
            }

            // With a fixed file name, each download replaces the file left by the previous one.
            apkFile = File(updatesDir, "graphit-update.apk")
            if (apkFile.exists()) {
                apkFile.delete()
            }

            output = FileOutputStream(apkFile)
            val data = ByteArray(8192)
            var total = 0L
            var lastProgress = 0

            while (true) {
                val count = input.read(data)
                if (count == -1) break

                output.write(data, 0, count)
                total += count

                // Report progress only when the percentage grows
                if (fileLength > 0) {
                    // The multiplication happens in Long before dividing, so 4,200,000 of
                    // 10,000,000 bytes gives 42 rather than 0.
                    val progress = (total * 100 / fileLength).toInt()
                    if (progress > lastProgress) {
                        lastProgress = progress
                        withContext(Dispatchers.Main) {
                            setProgress(Data.Builder()
                                .putInt("progress", progress)
                                .build())
                        }
                    }
                }

                // Stopping is checked after each chunk is written, so cancellation takes effect
                // within one read.
                if (isStopped) {
                    Log.d(TAG, "🛑 Worker остановлен")
                    output.close()
                    input.close()
                    apkFile.delete()
                    return@withContext null
                }
            }

            output.close()
            input.close()
            Log.d(TAG, "✅ Файл сохранен: ${apkFile.absolutePath}, размер: ${apkFile.length()}")
            return@withContext apkFile

        } catch (e: Exception) {
            Log.e(TAG, "💥 Ошибка при скачивании", e)
            // A partial file is not kept.
            output?.close()
            // apkFile is still null if the failure happened before the file was chosen, and then
            // nothing is deleted.
            apkFile?.delete()
            return@withContext null
        } finally {
            // This runs on every exit path, including the early returns and the stop branch.
            connection?.disconnect()
        }
    }
}
