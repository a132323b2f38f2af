/*
 * Pairs a type string with an untyped payload held as Any.
 */
package ru.solsato.graphit

data class WsEnvelope(
    val type: String,
    val data: Any
)
