/*
 * Picks which local copy of a tapped chat file to open, trying several sources in turn. For files
 * the current user sent, it searches the per-user sent_files directory by cleaned name, then by
 * byte size, then by name without extension. If that fails, or the file came from someone else, an
 * unencrypted file at localPath is opened directly. Only when neither is found and a private key
 * is held does it download and decrypt.
 */
package ru.solsato.graphit

import android.util.Log
import java.io.File

suspend fun ChatViewModel.openClickedFile(fileInfo: FileInfo) {
    Log.d("ChatVM", "📁 Opening file:")
    Log.d("ChatVM", "   File name: ${fileInfo.file_name}")
    Log.d("ChatVM", "   Sender: ${fileInfo.sender_id}")
    Log.d("ChatVM", "   Current user: $myUserId")
    Log.d("ChatVM", "   Local path: ${fileInfo.localPath}")
    Log.d("ChatVM", "   Is encrypted: ${fileInfo.is_encrypted}")
    Log.d("ChatVM", "   File size: ${fileInfo.file_size}")

    if (fileInfo.sender_id == myUserId) {
        val sentFilesDir = File(context.filesDir, "sent_files/$myUserId")
        Log.d("ChatVM", "🔍 Looking in sent_files dir: ${sentFilesDir.absolutePath}")

        val cleanName = cleanFileName(fileInfo.file_name)
        Log.d("ChatVM", "   Cleaned file name: $cleanName")

        var originalFile = File(sentFilesDir, cleanName)

        Log.d("ChatVM", "   Trying file by cleaned name: ${originalFile.absolutePath}, exists=${originalFile.exists()}")

        if (!originalFile.exists() && sentFilesDir.exists()) {
            Log.d("ChatVM", "   Searching by file size...")
            // The first listed file whose length equals file_size is taken, whatever its name;
            // listFiles gives null if the directory cannot be read.
            val bySize = sentFilesDir.listFiles()?.find { file ->
                file.length() == fileInfo.file_size
            }
            if (bySize != null) {
                originalFile = bySize
            }
            if (originalFile.exists()) {
                Log.d("ChatVM", "   Found by size: ${originalFile.name}")
            }
        }

        if (!originalFile.exists() && sentFilesDir.exists()) {
            // For example, "report.v2.pdf" gives "report.v2", compared with nameWithoutExtension;
            // a name without a dot stays whole.
            val nameWithoutExt = cleanName.substringBeforeLast(".")

            val byNamePart = sentFilesDir.listFiles()?.find { file ->
                file.nameWithoutExtension == nameWithoutExt
            }
            if (byNamePart != null) {
                originalFile = byNamePart
            }

            if (originalFile.exists()) {
                Log.d("ChatVM", "   Found by name without extension: ${originalFile.name}")
            }
        }

        if (originalFile.exists()) {
            Log.d("ChatVM", "✅ Opening MY original sent file: ${originalFile.absolutePath}")
            openFile(originalFile, fileInfo.mime_type)
            return
        } else {
            Log.w("ChatVM", "⚠️ Original file NOT found in sent_files for: ${fileInfo.file_name}")
            Log.w("ChatVM", "   Cleaned name: $cleanName")
            Log.w("ChatVM", "   Sent files dir exists: ${sentFilesDir.exists()}")
            if (sentFilesDir.exists()) {
                Log.w("ChatVM", "   Files in sent_files: ${sentFilesDir.listFiles()?.map { it.name } ?: emptyList()}")
            }
        }
    }

    // Also reached when the sender's original is missing; a localPath pointing at a deleted file
    // falls through to download.
    if (!fileInfo.is_encrypted && fileInfo.localPath != null) {
        val file = File(fileInfo.localPath)
        if (file.exists()) {
            Log.d("ChatVM", "✅ Opening unencrypted file: ${file.absolutePath}")
            openFile(file, fileInfo.mime_type)
            return
        }
    }

    // The toast also appears for an unencrypted file whose local copy is gone, since both paths
    // end here.
    privateKey ?: run {
        showToast("Ошибка: ключ не найден")
        return
    }

    downloadAndDecryptFile(fileInfo)
}
