package ru.solsato.graphit

import android.content.Context
import java.security.KeyPair
import java.security.PrivateKey
import java.security.PublicKey

// Placeholder declaration: the server, API and crypto issue replaces every body.
object CryptoManager {
    class EncryptedPackage(val encryptedData: String, val encryptedKey: String)
    fun generateKeyPair(): KeyPair = throw NotImplementedError("generateKeyPair")
    fun encodePublicKey(key: PublicKey): String = throw NotImplementedError("encodePublicKey")
    fun decodePublicKey(encoded: String): PublicKey = throw NotImplementedError("decodePublicKey")
    fun encryptMessageForReceiver(text: String, receiverPublicKey: PublicKey): EncryptedPackage = throw NotImplementedError("encrypt")
    fun decryptMessage(pkg: EncryptedPackage, privateKey: PrivateKey): String = throw NotImplementedError("decrypt")
    fun encryptPrivateKeyWithPassword(privateKey: PrivateKey, password: String): String = throw NotImplementedError("encryptPrivateKey")
    fun decryptPrivateKeyWithPassword(encrypted: String, password: String): PrivateKey? = throw NotImplementedError("decryptPrivateKey")
    fun saveEncryptedPrivateKey(context: Context, privateKey: PrivateKey, password: String): Unit = throw NotImplementedError("saveKey")
    fun loadPrivateKey(context: Context, password: String): PrivateKey? = throw NotImplementedError("loadKey")
    fun isBiometricEnabled(context: Context): Boolean = false
    fun loadBiometricPassword(context: Context): String? = null
    fun saveBiometricPassword(context: Context, password: String): Unit = throw NotImplementedError("saveBiometricPassword")
}
