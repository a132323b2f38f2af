/*
 * Enumerates six call states, whose ordinals and values() follow the declaration order.
 */
package ru.solsato.graphit.webrtc

enum class CallState {
    IDLE,

    PENDING,

    CONNECTING,

    CONNECTED,

    REJECTED,

    ENDED
}
