// Stand-in for the native WebRTC engine, which can't load on the JVM: a peer connection that keeps the
// offer/answer state rules, writes a small SDP-like text, gathers a loopback host candidate (plus a
// relay candidate per TURN server) once both descriptions are set, and reports ICE CHECKING, then
// CONNECTED once the peer's candidates are known. No media flows. Callbacks run synchronously on the
// calling thread; like the engine's, close() reports CLOSED before it returns.
package org.webrtc

import java.net.InetAddress
import kotlin.random.Random

class PeerConnection internal constructor(
    private val config: RTCConfiguration,
    private val observer: Observer
) {
    enum class TcpCandidatePolicy { ENABLED }
    enum class IceTransportsType { ALL }
    enum class BundlePolicy { BALANCED, MAXBUNDLE }
    enum class RtcpMuxPolicy { REQUIRE }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    class IceServer private constructor(
        @JvmField val urls: List<String>,
        @JvmField val username: String,
        @JvmField val password: String
    ) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String) = apply { this.username = username }

            fun setPassword(password: String) = apply { this.password = password }

            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String) = Builder(listOf(uri))
        }
    }

    /** Defaults are the engine's. */
    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        @JvmField var iceTransportsType = IceTransportsType.ALL
        @JvmField var bundlePolicy = BundlePolicy.BALANCED
        @JvmField var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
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

    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var track: MediaStreamTrack? = null
    private var streamIds = emptyList<String>()
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private var signalingState = SignalingState.STABLE
    private var iceState = IceConnectionState.NEW
    private var remoteCandidates = 0

    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>): RtpSender? {
        if (track == null || signalingState == SignalingState.CLOSED) return null
        this.track = track
        this.streamIds = streamIds
        return RtpSender()
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) =
        create(sdpObserver, SessionDescription.Type.OFFER)

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) =
        create(sdpObserver, SessionDescription.Type.ANSWER)

    private fun create(sdpObserver: SdpObserver, type: SessionDescription.Type) {
        val answer = type == SessionDescription.Type.ANSWER
        val offered = remoteDescription?.description.orEmpty()
        when {
            signalingState == SignalingState.CLOSED -> return sdpObserver.onCreateFailure("PeerConnection is closed.")
            answer && signalingState != SignalingState.HAVE_REMOTE_OFFER ->
                return sdpObserver.onCreateFailure("Cannot create an answer in state $signalingState.")
        }
        // An offer has an audio section when a track was added; an answer when the offer had one.
        val sdp = StringBuilder("v=0\r\no=- $sessionId 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        if (if (answer) offered.contains("m=audio") else track != null) {
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n")
            sdp.append("a=setup:${if (answer) "active" else "actpass"}\r\na=rtpmap:111 opus/48000/2\r\n")
            track?.let { t -> streamIds.ifEmpty { listOf("-") }.forEach { sdp.append("a=msid:$it ${t.id()}\r\n") } }
        }
        sdpObserver.onCreateSuccess(SessionDescription(type, sdp.toString()))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = set(sdpObserver, sdp, isLocal = true)

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = set(sdpObserver, sdp, isLocal = false)

    private fun set(sdpObserver: SdpObserver, sdp: SessionDescription, isLocal: Boolean) {
        val offer = sdp.type == SessionDescription.Type.OFFER
        val ownOffer = if (isLocal) SignalingState.HAVE_LOCAL_OFFER else SignalingState.HAVE_REMOTE_OFFER
        val peerOffer = if (isLocal) SignalingState.HAVE_REMOTE_OFFER else SignalingState.HAVE_LOCAL_OFFER
        // An offer is set from STABLE (or replaces one from the same side); an answer only answers
        // the other side's offer.
        val allowed = if (offer) signalingState == SignalingState.STABLE || signalingState == ownOffer
        else signalingState == peerOffer
        when {
            !sdp.description.startsWith("v=0") -> return sdpObserver.onSetFailure("Failed to parse SessionDescription.")
            !allowed -> return sdpObserver.onSetFailure("Called in wrong state: $signalingState")
        }
        if (isLocal) localDescription = sdp else remoteDescription = sdp
        signal(if (offer) ownOffer else SignalingState.STABLE)
        // The peer's announced audio track shows up as a remote track before success is reported.
        if (!isLocal && sdp.description.contains("a=msid:")) {
            observer.onTrack(RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO))
            observer.onAddTrack(RtpReceiver(), arrayOf(MediaStream()))
        }
        sdpObserver.onSetSuccess()
        advanceIce()
    }

    /** False, as in the engine, for a candidate without a remote description or not in candidate form. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false
        if (!candidate.sdp.startsWith("candidate:")) return false
        remoteCandidates++
        advanceIce()
        return true
    }

    fun close() {
        if (signalingState == SignalingState.CLOSED) return
        iceChange(IceConnectionState.CLOSED)
        signal(SignalingState.CLOSED)
    }

    /** Gathers once both descriptions are set; checks succeed once a remote candidate is known. */
    private fun advanceIce() {
        if (localDescription == null || remoteDescription == null || signalingState == SignalingState.CLOSED) return
        if (iceState == IceConnectionState.NEW) {
            gather()
            iceChange(IceConnectionState.CHECKING)
        }
        if (iceState == IceConnectionState.CHECKING && remoteCandidates > 0) iceChange(IceConnectionState.CONNECTED)
    }

    private fun gather() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        val host = InetAddress.getLoopbackAddress().hostAddress
        val found = mutableListOf("candidate:1 1 udp 2122260223 $host ${Random.nextInt(49152, 65535)} typ host generation 0")
        // A TURN server would allocate a relay address; the stand-in names the server's own host and port.
        config.iceServers.flatMap { it.urls }.mapNotNull { Regex("^turns?:([^:?]+):(\\d+)").find(it) }.forEach {
            found += "candidate:2 1 tcp 16777215 ${it.groupValues[1]} ${it.groupValues[2]} typ relay generation 0"
        }
        found.forEach { observer.onIceCandidate(IceCandidate("0", 0, it)) }
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
            observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        }
    }

    private fun iceChange(state: IceConnectionState) {
        iceState = state
        observer.onIceConnectionChange(state)
    }

    private fun signal(state: SignalingState) {
        if (state == signalingState) return
        signalingState = state
        observer.onSignalingChange(state)
    }
}
