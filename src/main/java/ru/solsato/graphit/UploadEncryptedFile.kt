/*
 * Uploads an encrypted package, passing it on unchanged to uploadEncryptedFileWithProgress.
 */
package ru.solsato.graphit

suspend fun ChatViewModel.uploadEncryptedFile(
    encryptedPackage: FileCryptoManager.EncryptedFilePackage
): FileUploadData? {
    return uploadEncryptedFileWithProgress(encryptedPackage)
}
