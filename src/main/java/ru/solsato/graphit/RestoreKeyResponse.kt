/*
 * Reply with success flag, nullable encrypted private key and nullable error.
 */
package ru.solsato.graphit

data class RestoreKeyResponse(
    val success: Boolean,
    val encrypted_private_key: String?,
    val error: String?
)
