package ru.solsato.graphit

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end crypto: RSA-2048 key pair per account, messages as AES-256-GCM with the AES key
 * wrapped by RSA-OAEP(SHA-256) for the receiver, and the private key kept encrypted under the
 * login password (PBKDF2 + AES-GCM).
 */
object CryptoManager {
    private const val TAG = "CryptoManager"
    private const val PREFS_NAME = "crypto_prefs"
    private const val RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
    private const val AES = "AES/GCM/NoPadding"
    private const val IV_LEN = 12
    private const val SALT_LEN = 16
    private const val PBKDF2_ITERATIONS = 20000
    // MGF1 digest given explicitly: the JVM and Android providers default to different ones.
    private val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
    private val random = SecureRandom()
    private val b64e = Base64.getEncoder()
    private val b64d = Base64.getDecoder()

    class EncryptedPackage(val encryptedData: String, val encryptedKey: String)

    fun generateKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    fun encodePublicKey(key: PublicKey): String = b64e.encodeToString(key.encoded)

    fun decodePublicKey(encoded: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(b64d.decode(encoded.trim())))

    /** RSA-OAEP wrap (or unwrap) of a raw AES key. */
    internal fun rsa(mode: Int, key: java.security.Key, data: ByteArray): ByteArray =
        Cipher.getInstance(RSA).apply { init(mode, key, oaep) }.doFinal(data)

    internal fun newAesKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    /** Returns iv || AES-GCM ciphertext. */
    private fun aesEncrypt(key: SecretKey, plain: ByteArray): ByteArray {
        val iv = ByteArray(IV_LEN).also { random.nextBytes(it) }
        return iv + Cipher.getInstance(AES).apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)) }.doFinal(plain)
    }

    /** Reverses [aesEncrypt]; throws AEADBadTagException on a wrong key or altered data. */
    private fun aesDecrypt(key: SecretKey, data: ByteArray): ByteArray =
        Cipher.getInstance(AES).apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, IV_LEN)) }
            .doFinal(data, IV_LEN, data.size - IV_LEN)

    fun encryptMessageForReceiver(text: String, receiverPublicKey: PublicKey): EncryptedPackage {
        val aesKey = newAesKey()
        return EncryptedPackage(
            encryptedData = b64e.encodeToString(aesEncrypt(aesKey, text.toByteArray(Charsets.UTF_8))),
            encryptedKey = b64e.encodeToString(rsa(Cipher.ENCRYPT_MODE, receiverPublicKey, aesKey.encoded))
        )
    }

    /**
     * Throws BadPaddingException when the key was wrapped for another private key, also where the
     * provider throws IllegalBlockSizeException because the wrapped key is larger than this key's modulus.
     */
    fun decryptMessage(pkg: EncryptedPackage, privateKey: PrivateKey): String {
        val aesKey = try {
            SecretKeySpec(rsa(Cipher.DECRYPT_MODE, privateKey, b64d.decode(pkg.encryptedKey)), "AES")
        } catch (e: IllegalBlockSizeException) {
            throw BadPaddingException(e.message).apply { initCause(e) }
        }
        return String(aesDecrypt(aesKey, b64d.decode(pkg.encryptedData)), Charsets.UTF_8)
    }

    private fun passwordKey(password: String, salt: ByteArray): SecretKey {
        val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
    }

    /** Base64 of salt || iv || AES-GCM(PKCS#8 private key). */
    fun encryptPrivateKeyWithPassword(privateKey: PrivateKey, password: String): String {
        val salt = ByteArray(SALT_LEN).also { random.nextBytes(it) }
        return b64e.encodeToString(salt + aesEncrypt(passwordKey(password, salt), privateKey.encoded))
    }

    fun decryptPrivateKeyWithPassword(encrypted: String, password: String): PrivateKey? = try {
        val data = b64d.decode(encrypted.trim())
        val pkcs8 = aesDecrypt(passwordKey(password, data.copyOfRange(0, SALT_LEN)), data.copyOfRange(SALT_LEN, data.size))
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
    } catch (e: Exception) {
        Log.d(TAG, "Private key not decrypted: ${e.javaClass.simpleName}")
        null
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Per-user key names, like MessageStorage: "private_key_42".
    private fun userKey(name: String) = "${name}_${ApiService.getCurrentUserId()}"

    fun saveEncryptedPrivateKey(context: Context, privateKey: PrivateKey, password: String) {
        prefs(context).edit { putString(userKey("private_key"), encryptPrivateKeyWithPassword(privateKey, password)) }
    }

    fun loadPrivateKey(context: Context, password: String): PrivateKey? =
        prefs(context).getString(userKey("private_key"), null)?.let { decryptPrivateKeyWithPassword(it, password) }

    fun isBiometricEnabled(context: Context): Boolean = prefs(context).getBoolean(userKey("biometric_enabled"), false)

    // On a device this AES key would live in the Android Keystore; the JVM has no AndroidKeyStore, so it sits in private prefs.
    private fun biometricKey(context: Context): SecretKey {
        val stored = prefs(context).getString("biometric_key", null)
        if (stored != null) return SecretKeySpec(b64d.decode(stored), "AES")
        return newAesKey().also { key -> prefs(context).edit { putString("biometric_key", b64e.encodeToString(key.encoded)) } }
    }

    /** Stores the login password (replayed after a biometric match) encrypted, and turns biometric login on. */
    fun saveBiometricPassword(context: Context, password: String) {
        val encrypted = b64e.encodeToString(aesEncrypt(biometricKey(context), password.toByteArray(Charsets.UTF_8)))
        prefs(context).edit {
            putString(userKey("biometric_password"), encrypted)
            putBoolean(userKey("biometric_enabled"), true)
        }
    }

    fun loadBiometricPassword(context: Context): String? = try {
        prefs(context).getString(userKey("biometric_password"), null)
            ?.let { String(aesDecrypt(biometricKey(context), b64d.decode(it)), Charsets.UTF_8) }
    } catch (e: Exception) {
        Log.e(TAG, "Biometric password not readable", e)
        null
    }
}
