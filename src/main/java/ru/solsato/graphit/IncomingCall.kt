/*
 * Groups the identifiers, caller name and sdp string of one incoming call.
 */
package ru.solsato.graphit

data class IncomingCall(
    val callId: String,
    val fromUserId: String,
    val fromName: String,
    val sdp: String
)
