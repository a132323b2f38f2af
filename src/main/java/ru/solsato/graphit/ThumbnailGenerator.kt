package ru.solsato.graphit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.File
import java.io.FileOutputStream

/**
 * Создаёт JPEG-миниатюру 300x300 для файла-изображения в кэше приложения.
 * Возвращает путь к миниатюре или null, если файл не найден, не является
 * изображением или произошла ошибка.
 */
class ThumbnailGenerator(
    private val filePath: String,
    private val model: ChatViewModel,
    private val messageId: String
) {
    
    suspend fun run(): String? {
        return try {
            val file = File(filePath)
            // A missing file, a non-image MIME type or undecodable data all yield null rather than
            // an exception.
            if (!file.exists()) return null
            
            // Проверяем, что файл - изображение
            val mimeType = model.getMimeTypeFromFileName(file.name)
            if (!mimeType.startsWith("image/")) return null
            
            // Загрузка битмапа с опциями
            val options = BitmapFactory.Options().apply {
                // Reads only the width and height into options, so no pixels are allocated.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(filePath, options)
            
            // Расчет коэффициента уменьшения
            val targetSize = 300
            // Subsampling while decoding keeps a large image from loading into memory at full
            // size.
            options.inSampleSize = model.calculateInSampleSize(options, targetSize, targetSize)
            options.inJustDecodeBounds = false
            
            // Загрузка уменьшенного битмапа
            val original = BitmapFactory.decodeFile(filePath, options) ?: return null
            
            // Масштабируем до нужного размера
            val thumbnail = Bitmap.createScaledBitmap(original, targetSize, targetSize, true)
            // The original is no longer needed once scaled; the thumbnail is always exactly
            // 300x300, so non-square images are stretched. An image already 300x300 comes back as
            // the same bitmap, which must stay usable.
            if (thumbnail !== original) original.recycle()
            
            // Сохраняем миниатюру
            val thumbFile = File(model.context.cacheDir, "thumb_${messageId}_${System.currentTimeMillis()}.jpg")
            // use closes the stream even if compress throws; JPEG quality is 85.
            FileOutputStream(thumbFile).use { out ->
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }
            thumbnail.recycle()
            
            Log.d("ChatVM", "✅ Thumbnail generated: ${thumbFile.absolutePath}")
            thumbFile.absolutePath
        } catch (e: Exception) {
            Log.e("ChatVM", "Failed to generate thumbnail", e)
            null
        }
    }
}
