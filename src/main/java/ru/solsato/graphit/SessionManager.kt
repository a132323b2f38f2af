/*
 * Holds the current private key in process memory only; clearSession sets it to null.
 */
package ru.solsato.graphit

import java.security.PrivateKey

object SessionManager {
    @JvmField
    var privateKey: PrivateKey? = null

    fun getPrivateKey(): PrivateKey? = privateKey

    fun setPrivateKey(key: PrivateKey?) {
        privateKey = key
    }

    fun clearSession() {
        privateKey = null
    }
}
