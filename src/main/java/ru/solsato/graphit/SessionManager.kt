package ru.solsato.graphit

import java.security.PrivateKey

/**
 * Holds the private key in memory only, and logout clears it.
 */
object SessionManager {
    var privateKey: PrivateKey? = null

    fun clearSession() {
        privateKey = null
    }
}
