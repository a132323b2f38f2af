/*
 * Registration payload with names, password, public key and encrypted private key.
 */
package ru.solsato.graphit

data class RegisterRequest(
    val first_name: String,
    val nickname: String,
    val password: String,
    val public_key: String,
    val encrypted_private_key: String
)
