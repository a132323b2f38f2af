/*
 * Bundles the arguments for one FileStorage.getDecryptedFile call so the call can be run later by
 * invoking the object.
 */
package ru.solsato.graphit.screens

import android.content.Context

import java.security.PrivateKey

import ru.solsato.graphit.FileInfo
import ru.solsato.graphit.FileStorage

private class DecryptedMediaFile(
    val context: Context,
    val currentUserId: String,
    val chatId: String,
    val fileInfo: FileInfo,
    val privateKey: PrivateKey
) {
    /**
     * Only the message_id of fileInfo is passed on; no other FileInfo field is used.
     */
    suspend operator fun invoke() = FileStorage.getDecryptedFile(
        context,
        currentUserId,
        chatId,
        fileInfo.message_id,
        privateKey
    )
}
