/*
 * Runs the app's update flow as a state machine published through updateState. checkForUpdates
 * asks the server through ApiService and moves from Checking to Available, Idle or Error.
 * startDownload saves the update details in shared preferences and enqueues a unique WorkManager
 * job. The observer registered by init turns the job's state into DownloadProgress, Downloaded or
 * Error, and installApk hands the downloaded file to the system installer through a FileProvider
 * URI. init has to run first: workManager stays null until then, and every call on it is made
 * through ?., so it does nothing before init.
 */
package ru.solsato.graphit

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * UpdateManager - централизованное управление обновлениями приложения
 * Обеспечивает проверку версий, скачивание APK через WorkManager и установку
 */
object UpdateManager {
    
    private const val TAG = "UpdateManager"
    private const val PREFS_NAME = "app_updates"
    private const val KEY_SKIPPED_VERSION = "skipped_version"
    
    /**
     * Enqueueing, observing and cancelling all use this one unique name, so they all act on the
     * same job.
     */
    private const val WORK_NAME = "update_download_work"
    
    // Состояние обновлений
    private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    /**
     * Read-only view for collectors; only this object writes _updateState.
     */
    val updateState: StateFlow<UpdateState> = _updateState
    
    /**
     * Null until init runs; download calls made before init leave WorkManager untouched.
     */
    private var workManager: WorkManager? = null
    private var workInfoObserver: Observer<List<WorkInfo>>? = null
    
    // Получить текущую версию приложения
    fun getCurrentVersion(context: Context): String {
        // Returns "1.0.0" both when versionName is null and when the package lookup fails, so
        // callers always get a non-null string.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (e: PackageManager.NameNotFoundException) {
            "1.0.0"
        }
    }
    
    // Инициализация
    fun init(context: Context) {
        // The application context is used so the singleton never holds the caller's Activity.
        workManager = WorkManager.getInstance(context.applicationContext)
        observeWorkStatus(context.applicationContext)
        Log.d(TAG, "✅ UpdateManager initialized")
    }
    
    // Проверить обновления
    suspend fun checkForUpdates(context: Context, force: Boolean = false) {
        // A call made while a check is still running returns at once and leaves the state
        // unchanged.
        if (_updateState.value is UpdateState.Checking) {
            return // Уже проверяем
        }
        
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Null when the user has never skipped a version.
        val skippedVersion = prefs.getString(KEY_SKIPPED_VERSION, null)
        
        Log.d(TAG, "🔍 Проверка обновлений")
        
        _updateState.value = UpdateState.Checking
        
        try {
            val currentVersion = getCurrentVersion(context)
            Log.d(TAG, "📱 Текущая версия: $currentVersion")
            
            val apiService = ApiService(context)
            
            // Получаем информацию об обновлении
            val updateInfo = withContext(Dispatchers.IO) {
                checkForUpdatesOnServer(apiService, currentVersion)
            }
            
            // A null result and available == false both end in Idle.
            if (updateInfo?.available == true) {
                // Проверяем, не пропущена ли эта версия
                if (updateInfo.latestVersion == skippedVersion && !updateInfo.mandatory) {
                    Log.d(TAG, "⏭️ Версия ${updateInfo.latestVersion} пропущена пользователем")
                    _updateState.value = UpdateState.Idle
                    return
                }
                
                Log.d(TAG, "✅ Найдено обновление до версии ${updateInfo.latestVersion}")
                Log.d(TAG, "📦 Размер: ${formatFileSize(updateInfo.fileSize)}")
                Log.d(TAG, "🔗 URL: ${updateInfo.downloadUrl}")
                _updateState.value = UpdateState.Available(updateInfo)
            } else {
                Log.d(TAG, "❌ Обновлений нет")
                _updateState.value = UpdateState.Idle
            }
        } catch (e: Exception) {
            // Server failures reach this point as exceptions thrown by checkForUpdatesOnServer, so
            // their message ends up in the Error text.
            Log.e(TAG, "💥 Ошибка проверки обновлений", e)
            _updateState.value = UpdateState.Error("Ошибка проверки обновлений: ${e.message}")
        }
    }
    
    private suspend fun checkForUpdatesOnServer(apiService: ApiService, currentVersion: String): UpdateInfo? {
        return withContext(Dispatchers.IO) {
            // Turns the callback API into a suspending call: onSuccess resumes with the
            // UpdateInfo, and onError resumes with an Exception that wraps the error text.
            suspendCancellableCoroutine { continuation ->
                apiService.checkForUpdates(
                    currentVersion,
                    onSuccess = { updateInfo ->
                        Log.d(TAG, "📥 Ответ от сервера: available=${updateInfo.available}, version=${updateInfo.latestVersion}")
                        continuation.resume(updateInfo)
                    },
                    onError = { error ->
                        Log.e(TAG, "⚠️ Ошибка сервера: $error")
                        continuation.resumeWithException(Exception(error))
                    }
                )
            }
        }
    }
    
    // Начать скачивание через WorkManager
    fun startDownload(context: Context, updateInfo: UpdateInfo) {
        // Returns early only while the state is exactly Downloading, which is set below and then
        // replaced by the observer once the worker reports progress.
        if (_updateState.value is UpdateState.Downloading) {
            Log.w(TAG, "⚠️ Скачивание уже в процессе")
            return
        }
        
        Log.d(TAG, "🚀 Начинаем скачивание через WorkManager: ${updateInfo.downloadUrl}")
        Log.d(TAG, "📦 Размер файла: ${formatFileSize(updateInfo.fileSize)}")
        
        // Сохраняем данные об обновлении
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The full update details are stored in the same preferences file that holds the skipped
        // version. apply() writes them asynchronously.
        prefs.edit().apply {
            putString("download_url", updateInfo.downloadUrl)
            putString("latest_version", updateInfo.latestVersion)
            putString("release_notes", updateInfo.releaseNotes)
            putBoolean("mandatory", updateInfo.mandatory)
            putLong("file_size", updateInfo.fileSize)
            apply()
        }
        
        _updateState.value = UpdateState.Downloading
        
        // Создаем задачу для скачивания
        val inputData = Data.Builder()
            .putString("download_url", updateInfo.downloadUrl)
            .putString("latest_version", updateInfo.latestVersion)
            .build()
        
        // Ограничения для скачивания
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        
        val workRequest = OneTimeWorkRequestBuilder<UpdateDownloadWorker>()
            .setInputData(inputData)
            .setConstraints(constraints)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        
        // REPLACE cancels any pending or running job with this name and enqueues this one in its
        // place.
        workManager?.enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
    }
    
    // Наблюдение за статусом WorkManager
    private fun observeWorkStatus(context: Context) {
        // observeForever has no lifecycle owner, so the observer stays registered as long as the
        // process lives. The first WorkInfo in the list is treated as the current job.
        workManager?.getWorkInfosForUniqueWorkLiveData(WORK_NAME)?.observeForever { workInfoList ->
            if (workInfoList.isNullOrEmpty()) return@observeForever
            
            val workInfo = workInfoList[0]
            
            when (workInfo.state) {
                // The progress defaults to 0 when the worker has not published a value yet.
                WorkInfo.State.RUNNING -> {
                    // The worker publishes whole percents as "progress"; they drive the progress dialog.
                    _updateState.value = UpdateState.DownloadProgress(workInfo.progress.getInt("progress", 0))
                }
                // If the output has no path, or the file is missing, the state is left as it was,
                // usually the last DownloadProgress.
                WorkInfo.State.SUCCEEDED -> {
                    val filePath = workInfo.outputData.getString("file_path")
                    if (filePath != null) {
                        val file = File(filePath)
                        if (file.exists()) {
                            _updateState.value = UpdateState.Downloaded(file)
                        }
                    }
                }
                // CANCELLED, ENQUEUED and BLOCKED fall through to else and do not change the
                // state.
                WorkInfo.State.FAILED -> {
                    _updateState.value = UpdateState.Error("Скачивание прервано")
                }
                else -> {}
            }
        }
    }
    
    // Отменить скачивание
    fun cancelDownload() {
        Log.d(TAG, "🛑 Отмена скачивания через WorkManager")
        // The state is set to Idle right away. The job's later CANCELLED state is ignored by the
        // observer, so Idle stays.
        workManager?.cancelUniqueWork(WORK_NAME)
        _updateState.value = UpdateState.Idle
    }
    
    // Установить APK
    fun installApk(context: Context, apkFile: File): Boolean {
        return try {
            Log.d(TAG, "🚀 Начинаем установку APK")
            Log.d(TAG, "📁 Файл: ${apkFile.absolutePath}")
            Log.d(TAG, "📏 Размер: ${formatFileSize(apkFile.length())}")
            
            // The authority must match a provider declared as packageName + ".provider".
            // getUriForFile throws for files outside that provider's configured paths; the catch
            // below turns this into false.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.provider",
                apkFile
            )
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The installer can read the content URI only because of this grant. NEW_TASK is
                // needed because the context may not be an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            
            // If no app can handle the install intent, the method returns false instead of letting
            // startActivity throw.
            if (intent.resolveActivity(context.packageManager) == null) {
                Log.e(TAG, "❌ Нет обработчика для Intent")
                return false
            }
            
            context.startActivity(intent)
            Log.d(TAG, "✅ Intent запущен успешно")
            // true only means the installer screen was launched, not that the install succeeded.
            true
        } catch (e: Exception) {
            Log.e(TAG, "💥 Ошибка установки", e)
            false
        }
    }
    
    // Пропустить версию
    fun skipVersion(context: Context, version: String) {
        Log.d(TAG, "⏭️ Пропускаем версию: $version")
        
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only one skipped version is kept, and each new skip overwrites the previous one.
        prefs.edit().putString(KEY_SKIPPED_VERSION, version).apply()
        
        _updateState.value = UpdateState.Idle
    }
    
    // Сбросить состояние
    fun resetState() {
        Log.d(TAG, "🔄 Сброс состояния")
        _updateState.value = UpdateState.Idle
    }
    
    // Helper функция для форматирования размера
    internal fun formatFileSize(size: Long): String {
        // Integer division rounds down. For example, 1536 gives "1 KB" and 5,500,000 gives "5 MB"
        // (5,500,000 / 1,048,576 ≈ 5.24). The constants fit in Int, so none of the products
        // overflow.
        return when {
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> "${size / 1024} KB"
            size < 1024 * 1024 * 1024 -> "${size / (1024 * 1024)} MB"
            else -> "${size / (1024 * 1024 * 1024)} GB"
        }
    }
}
