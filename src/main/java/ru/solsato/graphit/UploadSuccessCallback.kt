/*
 * Receives the uploaded file's data, logs its message and file ids, and resumes the suspended
 * coroutine with that data as its result.
 */
package ru.solsato.graphit

import android.util.Log

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class UploadSuccessCallback(private val continuation: CancellableContinuation<FileUploadData>) : (FileUploadData) -> Unit {
    override fun invoke(
        data: FileUploadData
    ) {
        Log.d("ChatVM", "✅ Upload SUCCESS callback")
        Log.d("ChatVM", "   Data: message_id=${data.message_id}, file_id=${data.file_id}")
        continuation.resume(data)
    }
}
