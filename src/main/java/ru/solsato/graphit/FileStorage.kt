/*
 * Keeps per-chat attachment metadata as a JSON map from message id to FileInfo, in one
 * SharedPreferences file per chat, and manages the local files those entries point to. Under
 * filesDir, encrypted copies are stored as user_files/<user>/<messageId>_<name>.enc, decrypted
 * copies under user_files/<user>/<messageId>/, and the sender's own originals are looked up in
 * sent_files/<user>. getDecryptedFile and refreshFilePaths resolve an entry in the same order: the
 * own original first, then an existing path, then the encrypted copy. Every public method holds
 * one lock, and because synchronized is reentrant, the nested loadFileMap/saveFileMap calls on the
 * same thread do not deadlock. saveFileMap merges into the stored map unless replace is true, so
 * any removal must pass replace = true.
 */
package ru.solsato.graphit

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.security.PrivateKey

object FileStorage {
    private const val TAG = "FileStorage"
    private const val PREFS_NAME = "file_storage"
    /**
     * Key of the JSON string inside each chat's own preferences file.
     */
    private const val KEY_FILE_MAP = "file_map"
    
    private val gson = Gson()
    /**
     * Single monitor that serializes all disk and preference access across chats and threads.
     */
    private val lock = Any()

    /**
     * Tries to create user_files/<currentUserId> and returns it; it returns null only when an
     * exception is thrown.
     */
    private fun getUserFilesDir(context: Context, currentUserId: String): File? {
        return try {
            val dir = File(context.filesDir, "user_files/$currentUserId")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            dir
        } catch (e: Exception) {
            Log.e(TAG, "Error creating directory", e)
            null
        }
    }

    /**
     * Example: "my file(1).pdf" becomes "my_file_1_.pdf". The result is cut to 255 characters
     * after the replacement.
     */
    private fun sanitizeFileName(fileName: String): String {
        // Keeps Latin, digits, Cyrillic and ". - _"; everything else becomes "_"
        return fileName.replace(Regex("[^a-zA-Z0-9.\\-_\u0400-\u04ff]"), "_").take(255)
    }

    private fun fileInDir(baseDir: File, name: String): File? {
        // Resolves the name inside baseDir; names that lead outside of it give null
        return try {
            val basePath = baseDir.canonicalPath
            val file = File(baseDir, name)
            // Comparing against basePath plus a separator rejects names that resolve to baseDir
            // itself, such as "." or "". It also rejects sibling folders that share the prefix,
            // for example "u1x" next to base "u1", and names like "../other".
            if (file.canonicalPath.startsWith(basePath + File.separator)) file else null
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving file name", e)
            null
        }
    }

    internal fun cleanFileName(fileName: String): String {
        // Strips the temporary encryption prefixes and suffixes from the name
        var clean = fileName
        
        // The order matters. "enc_temp_123_photo.jpg" loses the whole temp prefix here, but if the
        // "^enc_" rule ran first it would leave "temp_123_photo.jpg". Other examples:
        // "enc_photo.jpg" becomes "photo.jpg", and "photo_enc_temp_42.jpg" becomes "photo.jpg".
        clean = clean.replace(Regex("^enc_temp_\\d+_"), "")
        clean = clean.replace(Regex("^enc_"), "")
        clean = clean.replace(Regex("_enc_temp_\\d+"), "")
        
        return clean
    }

    /**
     * Copies the encrypted file into the user's folder, overwriting any earlier copy, and upserts
     * the entry with the new path, the wrapped AES key and is_encrypted = true. The source file is
     * left in place. Any exception gives null, and a failure after the copy leaves the copy on
     * disk.
     */
    fun saveEncryptedFile(
        context: Context,
        currentUserId: String,
        chatId: String,
        fileInfo: FileInfo,
        encryptedFile: File,
        encryptedAesKey: String
    ): FileInfo? {
        synchronized(lock) {
            return try {
                val userFilesDir = getUserFilesDir(context, currentUserId) ?: return null
                val safeName = sanitizeFileName(fileInfo.file_name)
                // Example: message "m1" with file "a b.txt" gives "m1_a_b.txt.enc". The
                // "<messageId>_" prefix is what refreshFilePaths and clearChatFiles search for.
                val targetFile = File(userFilesDir, "${fileInfo.message_id}_$safeName.enc")
                
                encryptedFile.inputStream().use { input ->
                    targetFile.outputStream().use { output ->
                        input.copyTo(output, 8192)
                    }
                }
                
                val newFileInfo = fileInfo.copy(
                    localPath = targetFile.absolutePath,
                    encrypted_aes_key = encryptedAesKey,
                    is_encrypted = true
                )
                
                // Merge mode, so the chat's other entries are kept.
                saveFileMap(context, chatId, mapOf(newFileInfo.message_id to newFileInfo))
                Log.d(TAG, "✅ Encrypted file saved: ${targetFile.absolutePath}")
                newFileInfo
                
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save encrypted file", e)
                null
            }
        }
    }

    /**
     * Returns false when the message has no entry. Otherwise it deletes whatever localPath points
     * to, which can be the sender's original in sent_files once a path has been redirected there,
     * and also deletes the decrypted copy folder.
     */
    fun deleteFile(
        context: Context,
        currentUserId: String,
        chatId: String,
        messageId: String
    ): Boolean {
        synchronized(lock) {
            return try {
                val fileMap = loadFileMap(context, chatId).toMutableMap()
                val fileInfo = fileMap[messageId]
                
                if (fileInfo != null) {
                    fileInfo.localPath?.let { path ->
                        File(path).takeIf { it.exists() }?.delete()
                    }
                    
                    // The decrypted copy (getDecryptedFile) goes with it.
                    File(context.filesDir, "user_files/$currentUserId/$messageId").deleteRecursively()
                    fileMap.remove(messageId)
                    // replace = true is required here, since a merge would bring back the entry
                    // that was just removed.
                    saveFileMap(context, chatId, fileMap, replace = true)
                    Log.d(TAG, "🗑️ Deleted file for message: $messageId")
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to delete file", e)
                false
            }
        }
    }

    /**
     * Removes only the metadata entry and leaves every file on disk. Nothing is written when the
     * id is absent.
     */
    fun deleteFileMetadata(
        context: Context,
        chatId: String,
        messageId: String
    ) {
        synchronized(lock) {
            val fileMap = loadFileMap(context, chatId).toMutableMap()
            if (fileMap.remove(messageId) != null) {
                saveFileMap(context, chatId, fileMap, replace = true)
                Log.d(TAG, "🗑️ Deleted file metadata for message: $messageId")
            }
        }
    }

    /**
     * Returns a readable file for the message, or null. It checks, in order, the sender's own
     * original, an unencrypted localPath, and a decrypted copy, either cached or made now from the
     * encrypted file.
     */
    fun getDecryptedFile(
        context: Context,
        currentUserId: String,
        chatId: String,
        messageId: String,
        privateKey: PrivateKey
    ): File? {
        synchronized(lock) {
            return try {
                val fileMap = loadFileMap(context, chatId)
                val fileInfo = fileMap[messageId] ?: return null
                
                val filePath = fileInfo.localPath
                
                Log.d(TAG, "🔓 getDecryptedFile: messageId=$messageId")
                Log.d(TAG, "   sender_id=${fileInfo.sender_id}, currentUserId=$currentUserId")
                Log.d(TAG, "   is_encrypted=${fileInfo.is_encrypted}, localPath=$filePath")
                Log.d(TAG, "   file_name=${fileInfo.file_name}")
                
                // 🔥 ВАЖНО: Приоритет 1 — МОЙ оригинал в sent_files/
                if (fileInfo.sender_id == currentUserId) {
                    val sentDir = File(context.filesDir, "sent_files/$currentUserId")
                    val cleanName = cleanFileName(fileInfo.file_name)
                    
                    // The exact cleaned name wins. Otherwise the first file in sentDir whose byte
                    // length equals file_size is used, and since listFiles has no defined order,
                    // one of several same-size files may be picked.
                    val originalFile = fileInDir(sentDir, cleanName)?.takeIf { it.exists() }
                        ?: sentDir.takeIf { it.exists() }?.listFiles()?.firstOrNull { it.length() == fileInfo.file_size }
                    
                    if (originalFile != null && originalFile.exists()) {
                        Log.d(TAG, "✅ Opening MY original sent file: ${originalFile.absolutePath}")
                        
                        // The entry is redirected to the original so later lookups hit it
                        // directly, and is_encrypted = false lets priority 2 find it even for
                        // other senders' logic.
                        if (filePath != originalFile.absolutePath) {
                            val updatedInfo = fileInfo.copy(
                                localPath = originalFile.absolutePath,
                                is_encrypted = false
                            )
                            saveFileMap(context, chatId, mapOf(messageId to updatedInfo))
                        }
                        return originalFile
                    }
                }
                
                // 🔥 Приоритет 2 — НЕзашифрованный файл
                if (!fileInfo.is_encrypted && filePath != null) {
                    val file = File(filePath)
                    if (file.exists()) {
                        Log.d(TAG, "✅ Opening unencrypted file: ${file.absolutePath}")
                        return file
                    }
                }
                
                // 🔥 Приоритет 3 — Зашифрованный файл (расшифровываем)
                val encryptedFile = if (filePath != null) File(filePath) else null
                // The decrypted copy sits in user_files/<messageId> (so files of the same name from
                // different messages stay apart) under the cleaned, sanitized name. If it
                // already exists, it is returned without decrypting again.
                if (encryptedFile?.exists() == true) {
                    
                    val userFilesDir = getUserFilesDir(context, currentUserId) ?: return null
                    val cleanName = cleanFileName(fileInfo.file_name)
                    val safeFileName = sanitizeFileName(cleanName)
                    // Creates the per-message folder user_files/<user>/<messageId>, which
                    // deleteFile and clearChatFiles remove recursively.
                    val decryptedFile = File(userFilesDir, "$messageId/$safeFileName").apply { parentFile?.mkdirs() }
                    
                    // A copy from an earlier call is reused without decrypting again.
                    if (decryptedFile.exists()) {
                        Log.d(TAG, "✅ Found existing decrypted file: ${decryptedFile.absolutePath}")
                        return decryptedFile
                    }
                    
                    val success = FileCryptoManager.decryptFile(encryptedFile, privateKey, decryptedFile, cleanName)
                    
                    // Both checks are needed: a reported success without an output file still
                    // counts as a failure.
                    if (success && decryptedFile.exists()) {
                        Log.d(TAG, "✅ File decrypted successfully: ${decryptedFile.absolutePath}")
                        return decryptedFile
                    } else {
                        Log.e(TAG, "❌ Decryption failed for: ${fileInfo.file_name}")
                        return null
                    }
                }
                
                // Reached when localPath is null or the encrypted file is gone.
                Log.e(TAG, "❌ Encrypted file not found: $filePath")
                null
                
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to get decrypted file", e)
                null
            }
        }
    }

    /** Upserts fileMap's entries into the chat's stored map; replace = true stores fileMap as the whole map. */
    fun saveFileMap(context: Context, chatId: String, fileMap: Map<String, FileInfo>, replace: Boolean = false) {
        synchronized(lock) {
            try {
                // Each chat has its own preferences file, "file_storage_chat_<chatId>".
                val prefs = context.getSharedPreferences("file_storage_chat_$chatId", Context.MODE_PRIVATE)
                // With Map plus, the right side wins on duplicate keys. For example, stored {m1:A,
                // m2:B} + {m2:C} gives {m1:A, m2:C}, and keys are never removed in this mode.
                val json = gson.toJson(if (replace) fileMap else loadFileMap(context, chatId) + fileMap)
                prefs.edit { putString(KEY_FILE_MAP, json) }
                // The count is that of the map passed in, not of the stored result.
                Log.d(TAG, "✅ Saved ${fileMap.size} files metadata for chat $chatId")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save file map", e)
            }
        }
    }

    /**
     * A missing key reads as "{}", which gives an empty map. A null parse result or any parse
     * error also gives an empty map, so callers never see null.
     */
    fun loadFileMap(context: Context, chatId: String): Map<String, FileInfo> {
        return synchronized(lock) {
            try {
                val prefs = context.getSharedPreferences("file_storage_chat_$chatId", Context.MODE_PRIVATE)
                val json = prefs.getString(KEY_FILE_MAP, "{}") ?: "{}"
                val type = object : TypeToken<Map<String, FileInfo>>() {}.type
                gson.fromJson<Map<String, FileInfo>>(json, type) ?: emptyMap()
            } catch (e: Exception) {
                Log.e(TAG, "Error loading file map", e)
                emptyMap()
            }
        }
    }

    /**
     * Re-resolves the local paths of the chat's files: own originals in sent_files first,
     * then encrypted copies in user_files; paths of missing files are cleared.
     */
    fun refreshFilePaths(context: Context, chatId: String): Map<String, FileInfo> {
        synchronized(lock) {
            // With no current user, nothing is read or written and an empty map is returned.
            val currentUserId = ApiService.getCurrentUserId() ?: return emptyMap()
            val fileMap = loadFileMap(context, chatId).toMutableMap()
            var needUpdate = false
            val sentDir = File(context.filesDir, "sent_files/$currentUserId")
            
            // Assigning to keys that already exist only replaces values and is not a structural
            // change to the LinkedHashMap, so writing during forEach does not throw
            // ConcurrentModificationException.
            fileMap.forEach { (messageId, fileInfo) ->
                var foundFile: File? = null
                var isEncrypted = true
                
                if (fileInfo.sender_id == currentUserId) {
                    if (sentDir.exists()) {
                        val cleanName = cleanFileName(fileInfo.file_name)
                        val exactMatch = fileInDir(sentDir, cleanName)
                        if (exactMatch != null && exactMatch.exists()) {
                            foundFile = exactMatch
                            isEncrypted = false
                            Log.d(TAG, "🔍 Found MY original in sent_files: ${exactMatch.name}")
                        } else {
                            val bySize = sentDir.listFiles()?.firstOrNull { it.length() == fileInfo.file_size }
                            if (bySize != null) {
                                foundFile = bySize
                                isEncrypted = false
                                Log.d(TAG, "🔍 Found MY original by size: ${bySize.name}")
                            }
                        }
                    }
                }
                
                if (foundFile == null) {
                    val userFilesDir = File(context.filesDir, "user_files/$currentUserId")
                    if (userFilesDir.exists()) {
                        // The "_" suffix matches the names written by saveEncryptedFile and skips
                        // the decrypted folder, which is named just <messageId>.
                        val encryptedFile = userFilesDir.listFiles()?.firstOrNull { file ->
                            file.name.startsWith(messageId + "_")
                        }
                        if (encryptedFile?.exists() == true) {
                            foundFile = encryptedFile
                            isEncrypted = true
                            Log.d(TAG, "🔍 Found encrypted in user_files: ${encryptedFile.name}")
                        }
                    }
                }
                
                if (foundFile?.exists() == true) {
                    val absolutePath = foundFile.absolutePath
                    if (fileInfo.localPath != absolutePath || fileInfo.is_encrypted != isEncrypted) {
                        fileMap[messageId] = fileInfo.copy(
                            localPath = absolutePath,
                            is_encrypted = isEncrypted
                        )
                        needUpdate = true
                    }
                } else if (fileInfo.localPath != null) {
                    fileMap[messageId] = fileInfo.copy(
                        localPath = null
                    )
                    needUpdate = true
                }
            }
            
            if (needUpdate) {
                // fileMap holds every stored key, so this merge gives the same result as a
                // replace.
                saveFileMap(context, chatId, fileMap)
            }
            return fileMap
        }
    }

    /**
     * For each entry it deletes the encrypted copy, the decrypted folder and the original in
     * sent_files matched by its cleaned name only, without the size fallback. It then stores an
     * empty map. The delete results are ignored, and if an exception occurs midway the metadata is
     * left as it was.
     */
    fun clearChatFiles(context: Context, currentUserId: String, chatId: String) {
        synchronized(lock) {
            try {
                val fileMap = loadFileMap(context, chatId)
                val userFilesDir = File(context.filesDir, "user_files/$currentUserId")
                val sentDir = File(context.filesDir, "sent_files/$currentUserId")
                
                fileMap.forEach { (messageId, fileInfo) ->
                    // Удаляем зашифрованную версию
                    userFilesDir.listFiles()?.firstOrNull { it.name.startsWith("${messageId}_") }?.delete()
                    File(userFilesDir, messageId).deleteRecursively()
                    // Удаляем оригинал из sent_files
                    val cleanName = cleanFileName(fileInfo.file_name)
                    fileInDir(sentDir, cleanName)?.delete()
                }
                
                saveFileMap(context, chatId, emptyMap(), replace = true)
                Log.d(TAG, "🗑️ Cleared all files for chat $chatId")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to clear chat files", e)
            }
        }
    }
}
