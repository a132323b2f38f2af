// Stand-in for the native WebRTC engine, which can't load on the JVM: a peer connection that creates
// and applies a fixed SDP-like text, hands on one loopback host candidate and reports CONNECTED once
// both descriptions are set, and reports CLOSED on close(). No media flows. Callbacks run
// synchronously on the calling thread.
package org.webrtc

class PeerConnection internal constructor(private val observer: Observer) {
    enum class TcpCandidatePolicy { ENABLED }
    enum class IceTransportsType { ALL }
    enum class BundlePolicy { MAXBUNDLE }
    enum class RtcpMuxPolicy { REQUIRE }
    enum class ContinualGatheringPolicy { GATHER_CONTINUALLY }
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class IceConnectionState { CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState
    enum class SignalingState

    class IceServer private constructor() {
        class Builder internal constructor() {
            fun setUsername(username: String) = this

            fun setPassword(password: String) = this

            fun createIceServer() = IceServer()
        }

        companion object {
            @JvmStatic
            fun builder(uri: String) = Builder()
        }
    }

    class RTCConfiguration(iceServers: List<IceServer>) {
        @JvmField var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        @JvmField var iceTransportsType = IceTransportsType.ALL
        @JvmField var bundlePolicy = BundlePolicy.MAXBUNDLE
        @JvmField var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_CONTINUALLY
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(iceCandidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {}
        fun onTrack(transceiver: RtpTransceiver) {}
    }

    private var localSet = false
    private var remoteSet = false

    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>) = RtpSender()

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) =
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, SDP))

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) =
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, SDP))

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        localSet = true
        applied(sdpObserver)
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        remoteSet = true
        applied(sdpObserver)
    }

    /** The peer's candidates are taken as they come; the stand-in connects without them. */
    fun addIceCandidate(candidate: IceCandidate) = true

    fun close() = observer.onIceConnectionChange(IceConnectionState.CLOSED)

    /** Nothing native to free here. */
    fun dispose() {}

    /** Success is reported first, so the answer goes out before the candidate. */
    private fun applied(sdpObserver: SdpObserver) {
        sdpObserver.onSetSuccess()
        if (localSet && remoteSet) {
            observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
            observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        }
    }

    private companion object {
        const val SDP = "v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
    }
}
