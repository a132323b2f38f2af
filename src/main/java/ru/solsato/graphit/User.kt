/*
 * A user record. created_at defaults to "" and avatar_url to null when absent.
 */
package ru.solsato.graphit

data class User(
    val id: String,
    val first_name: String,
    val nickname: String,
    val created_at: String = "",
    val avatar_url: String? = null
)
