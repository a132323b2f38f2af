// Stand-in for the native WebRTC engine, which can't load on the JVM: the session description, ICE
// candidate and constraint values, and the observer that offer/answer results are reported to.
package org.webrtc

class SessionDescription(type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints
