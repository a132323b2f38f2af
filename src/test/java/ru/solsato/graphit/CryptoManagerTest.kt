/*
 * Checks CryptoManager's message and private-key encryption and FileCryptoManager's file
 * encryption, each as a round trip followed by a failing case. Every test gets two fresh key pairs
 * and a temporary folder that JUnit removes afterwards.
 */
package ru.solsato.graphit

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import javax.crypto.BadPaddingException
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class CryptoManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val alice = CryptoManager.generateKeyPair()
    private val bob = CryptoManager.generateKeyPair()

    @Test
    fun messageRoundTripAndWrongKeyFails() {
        // Encoding and then decoding the public key checks the transport form before it is used to
        // encrypt.
        val receiverKey = CryptoManager.decodePublicKey(CryptoManager.encodePublicKey(bob.public))
        val pkg = CryptoManager.encryptMessageForReceiver("Привет, Боб!", receiverKey)
        assertEquals("Привет, Боб!", CryptoManager.decryptMessage(pkg, bob.private))
        // Decrypting with the other private key has to throw BadPaddingException rather than
        // return wrong text.
        assertTrue(runCatching { CryptoManager.decryptMessage(pkg, alice.private) }.exceptionOrNull() is BadPaddingException)
        // A 2044-bit key has the same 256-byte length, and at least seven in eight wrapped keys exceed its modulus.
        val small = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2044) }.generateKeyPair()
        // Encrypts again and again until the wrapped key, read as an unsigned number, is larger
        // than the smaller key's modulus; decrypting that must also throw BadPaddingException.
        val above = generateSequence { CryptoManager.encryptMessageForReceiver("Привет, Боб!", receiverKey) }
            .first { BigInteger(1, Base64.getDecoder().decode(it.encryptedKey)) > (small.public as RSAPublicKey).modulus }
        assertTrue(runCatching { CryptoManager.decryptMessage(above, small.private) }.exceptionOrNull() is BadPaddingException)
    }

    @Test
    fun privateKeyRoundTripThroughPassword() {
        val blob = CryptoManager.encryptPrivateKeyWithPassword(bob.private, "секрет123")
        assertArrayEquals(bob.private.encoded, CryptoManager.decryptPrivateKeyWithPassword(blob, "секрет123")!!.encoded)
        // A wrong password yields null rather than an exception.
        assertNull(CryptoManager.decryptPrivateKeyWithPassword(blob, "wrong"))
    }

    @Test
    fun fileRoundTripAndWrongKeyLeavesNoFile() {
        val original = tmp.newFile("photo.jpg").apply { writeBytes(Random.nextBytes(300_000)) }
        val pkg = FileCryptoManager.encryptFileWithEmbeddedKey(inputFile = original, receiverPublicKey = bob.public, outputDir = tmp.root)
        // The output goes into outputDir, named with enc_ before the input's name.
        assertEquals("enc_photo.jpg", pkg.encryptedFile.name)
        val target = File(tmp.root, "out.jpg")
        assertTrue(FileCryptoManager.decryptFile(pkg.encryptedFile, bob.private, target, "photo.jpg"))
        assertArrayEquals(original.readBytes(), target.readBytes())
        val wrong = File(tmp.root, "wrong.jpg")
        assertFalse(FileCryptoManager.decryptFile(pkg.encryptedFile, alice.private, wrong, "photo.jpg"))
        // A failed decryption returns false and leaves no partial output file behind.
        assertFalse(wrong.exists())
    }
}
