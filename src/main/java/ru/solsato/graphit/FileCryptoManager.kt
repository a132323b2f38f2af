/*
 * Encrypts and decrypts files for one receiver with a fresh 64-byte secret per file. ciphers
 * splits that secret into an AES-CTR key (bytes 0–31) and an HMAC key (bytes 32–63).
 * encryptFileWithEmbeddedKey wraps the secret with CryptoManager.rsa and streams the cipher output
 * into both the MAC and the file. decryptFile reads the header back, unwraps the secret and
 * decrypts to the target while recomputing the MAC, and checks the tag only at the end. Because
 * plaintext is written before that check, any failure deletes the target file.
 */
package ru.solsato.graphit

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Files are encrypted as a stream with AES-256-CTR and authenticated with HMAC-SHA256
 * (encrypt-then-MAC). Both keys travel inside the file, wrapped by RSA-OAEP for the receiver.
 * Layout: int wrapped-key length, wrapped key, 16-byte IV, ciphertext, 32-byte HMAC of IV || ciphertext.
 */
object FileCryptoManager {
    private const val TAG = "FileCryptoManager"
    /**
     * The output length of HmacSHA256.
     */
    private const val MAC_LEN = 32

    data class EncryptedFilePackage(val encryptedFile: File, val originalName: String)

    /**
     * keys must hold at least 64 bytes; the MAC is fed the IV first, so the tag covers the IV
     * followed by the ciphertext.
     */
    private fun ciphers(keys: ByteArray, mode: Int, iv: ByteArray): Pair<Cipher, Mac> =
        Cipher.getInstance("AES/CTR/NoPadding").apply { init(mode, SecretKeySpec(keys, 0, 32, "AES"), IvParameterSpec(iv)) } to
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(keys, 32, 32, "HmacSHA256")); update(iv) }

    fun encryptFileWithEmbeddedKey(inputFile: File, receiverPublicKey: PublicKey, outputDir: File): EncryptedFilePackage {
        val random = SecureRandom()
        val keys = ByteArray(64).also { random.nextBytes(it) }
        val iv = ByteArray(16).also { random.nextBytes(it) }
        // A 2048-bit receiver key gives a 256-byte wrapped secret; the length prefix written below
        // lets decryptFile read a size that depends on the key.
        val wrapped = CryptoManager.rsa(Cipher.ENCRYPT_MODE, receiverPublicKey, keys)
        val (cipher, mac) = ciphers(keys, Cipher.ENCRYPT_MODE, iv)
        // outputStream truncates an existing file with the same name.
        val outFile = File(outputDir, "enc_${inputFile.name}")
        DataOutputStream(outFile.outputStream().buffered()).use { out ->
            out.writeInt(wrapped.size); out.write(wrapped); out.write(iv)
            inputFile.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // The cipher may return null when it has no output yet; the MAC sees each
                    // ciphertext chunk before it is written.
                    cipher.update(buf, 0, n)?.let { mac.update(it); out.write(it) }
                }
            }
            cipher.doFinal().let { mac.update(it); out.write(it) }
            out.write(mac.doFinal())
        }
        Log.d(TAG, "Encrypted ${inputFile.name} -> ${outFile.name} (${outFile.length()} bytes)")
        return EncryptedFilePackage(encryptedFile = outFile, originalName = inputFile.name)
    }

    /** Writes the plaintext to [targetFile]; on a wrong key or altered data returns false and leaves no target file. */
    fun decryptFile(encryptedFile: File, privateKey: PrivateKey, targetFile: File, cleanName: String): Boolean = try {
        DataInputStream(encryptedFile.inputStream().buffered()).use { input ->
            val wrapped = ByteArray(input.readInt()).also { input.readFully(it) }
            val iv = ByteArray(16).also { input.readFully(it) }
            val (cipher, mac) = ciphers(CryptoManager.rsa(Cipher.DECRYPT_MODE, privateKey, wrapped), Cipher.DECRYPT_MODE, iv)
            // Example: a 10,000-byte file with a 256-byte wrapped key leaves 10000 − 4 − 256 − 16
            // − 32 = 9,692 ciphertext bytes.
            var left = encryptedFile.length() - Int.SIZE_BYTES - wrapped.size - iv.size - MAC_LEN
            require(left >= 0) { "truncated file" }
            targetFile.outputStream().buffered().use { out ->
                val buf = ByteArray(64 * 1024)
                while (left > 0) {
                    // Reading at most left bytes keeps the trailing tag out of the cipher and the
                    // MAC.
                    val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    require(n > 0) { "truncated file" }
                    mac.update(buf, 0, n); out.write(cipher.update(buf, 0, n)); left -= n
                }
                out.write(cipher.doFinal())
            }
            val tag = ByteArray(MAC_LEN).also { input.readFully(it) }
            // MessageDigest.isEqual compares the whole tag; a mismatch throws, so the catch
            // deletes the plaintext already written.
            require(MessageDigest.isEqual(tag, mac.doFinal())) { "MAC mismatch" }
        }
        Log.d(TAG, "Decrypted $cleanName -> ${targetFile.absolutePath}")
        true
    } catch (e: Exception) {
        Log.e(TAG, "Decryption of $cleanName failed: ${e.javaClass.simpleName}: ${e.message}")
        // Removes partial or unauthenticated output, so a false result leaves no target file.
        targetFile.delete()
        false
    }
}
