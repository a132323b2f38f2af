/*
 * Pairs a User with a token string; neither field may be null.
 */
package ru.solsato.graphit

data class LoginResponse(
    val user: User,
    val token: String
)
