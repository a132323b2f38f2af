/*
 * Encrypts a temporary file for the receiver's public key through FileCryptoManager, writing the
 * resulting package into the app cache directory.
 */
package ru.solsato.graphit

import java.io.File
import java.security.PublicKey

fun ChatViewModel.encryptTempFile(
    tempFile: File,
    receiverPublicKey: PublicKey
): FileCryptoManager.EncryptedFilePackage {
    return FileCryptoManager.encryptFileWithEmbeddedKey(
        inputFile = tempFile,
        receiverPublicKey = receiverPublicKey,
        outputDir = context.cacheDir
    )
}
