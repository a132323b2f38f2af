package ru.solsato.graphit

import java.io.File
import java.security.PrivateKey
import java.security.PublicKey

// Placeholder declaration: the server, API and crypto issue replaces every body.
object FileCryptoManager {
    data class EncryptedFilePackage(val encryptedFile: File, val originalName: String)
    fun encryptFileWithEmbeddedKey(inputFile: File, receiverPublicKey: PublicKey, outputDir: File): EncryptedFilePackage = throw NotImplementedError("encryptFile")
    fun decryptFile(encryptedFile: File, privateKey: PrivateKey, targetFile: File, cleanName: String): Boolean = throw NotImplementedError("decryptFile")
}
