/*
 * Runs a single one-to-one WebRTC audio call and relays its signaling through WebSocketManager.
 * The caller uses startCall, which builds the connection and local track, then creates and sends
 * an offer. The callee uses acceptCall and then onReceiveOffer, which answers. The caller's
 * onReceiveAnswer and both sides' onReceiveIceCandidate finish the exchange, and each drops
 * messages whose call id differs from currentCallId. Progress goes out through callState, while
 * peerName, isMuted and isSpeakerOn are Compose state for the UI; hangup tears down the call, and
 * cleanup also releases the factory.
 */
package ru.solsato.graphit.webrtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import ru.solsato.graphit.WebSocketManager

class CallManager(private val context: Context) {

    companion object {
        private const val TAG = "CallManager"

        /**
         * Every peer connection gets this one-entry list: a TURN server reached over TLS on TCP,
         * so relayed candidates come from it alone.
         */
        private val ICE_SERVERS = listOf<PeerConnection.IceServer>(
            // ✅ ТОЛЬКО TURN сервер (порт 5349)
            PeerConnection.IceServer.builder("turns:turn.example:5349?transport=tcp")
                .setUsername("TURN_USERNAME")
                .setPassword("TURN_PASSWORD")
                .createIceServer()
        )
    }

    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var localAudioTrack: AudioTrack? = null
    private var localAudioSource: AudioSource? = null
    /**
     * Guards teardown so that overlapping hangup or cleanup calls, such as a failure callback
     * racing the delayed ICE hangup, run only once. hangup clears it when done, but cleanup leaves
     * it set, so every later hangup or cleanup returns at once.
     */
    private val isClosing = AtomicBoolean(false)

    /**
     * Moves through IDLE, PENDING (caller waiting), CONNECTING (callee accepted), CONNECTED and
     * ENDED (ICE lost, teardown pending).
     */
    private val _callState = MutableStateFlow<CallState>(CallState.IDLE)
    val callState: StateFlow<CallState> = _callState.asStateFlow()

    /**
     * The state objects are exposed as MutableState, so outside code can write them as well as
     * read them.
     */
    private val _peerName = mutableStateOf("")
    val peerName: MutableState<String> = _peerName

    private val _isMuted = mutableStateOf(false)
    val isMuted: MutableState<Boolean> = _isMuted

    /**
     * Starts true, and only toggleSpeaker changes it; nothing in this class routes audio by it.
     */
    private val _isSpeakerOn = mutableStateOf(true)
    val isSpeakerOn: MutableState<Boolean> = _isSpeakerOn

    /**
     * Null while no call is active, so every incoming offer, answer or candidate is ignored until
     * startCall or acceptCall sets it.
     */
    private var currentCallId: String? = null
    private var currentPeerId: String? = null

    init {
        initWebRTC()
    }

    /**
     * PeerConnectionFactory.initialize has to run before the builder; it runs once for each
     * instance, from init.
     */
    private fun initWebRTC() {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(true)
                .createInitializationOptions()
        )

        val options = PeerConnectionFactory.Options()

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(options)
            .createPeerConnectionFactory()

        Log.d(TAG, "✅ WebRTC initialized")
    }

    /**
     * Caller entry point. An existing connection is hung up first, which sends a hangup for the
     * old call and resets the state to IDLE before the new call's fields are set.
     */
    fun startCall(peerId: String, peerName: String) {
        Log.d(TAG, "📞 Starting call to $peerName ($peerId)")

        if (peerConnection != null) {
            Log.d(TAG, "⚠️ Already in a call, hanging up first")
            hangup()
        }

        // A fresh random id tags every signaling message for this call; the callee later passes
        // the same id into acceptCall.
        currentCallId = UUID.randomUUID().toString()
        currentPeerId = peerId
        _peerName.value = peerName
        _callState.value = CallState.PENDING

        // The connection has to exist before the track, because createLocalAudioTrack adds the
        // track to peerConnection; the track is added before createOffer so the offer carries an
        // audio section.
        createPeerConnection(isInitiator = true)
        createLocalAudioTrack()

        // The offer goes out only after setLocalDescription succeeds. A failure at either step
        // ends the call through hangup.
        peerConnection?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                peerConnection?.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(desc: SessionDescription) {}

                    override fun onSetSuccess() {
                        Log.d(TAG, "✅ Local description set")
                        WebSocketManager.sendCallOffer(
                            currentCallId!!,
                            peerId,
                            sessionDescription.description
                        )
                    }

                    override fun onCreateFailure(error: String) {}
                    override fun onSetFailure(error: String) {
                        Log.e(TAG, "Failed to set local description: $error")
                        hangup()
                    }
                }, sessionDescription)
            }

            override fun onCreateFailure(error: String) {
                Log.e(TAG, "Failed to create offer: $error")
                hangup()
            }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String) {}
        }, MediaConstraints())
    }

    /**
     * Callee entry point, with no SDP work of its own. It sets the id and builds the connection
     * and track, so onReceiveOffer can match the call and answer it. The state stays CONNECTING
     * until onAddTrack or ICE reports CONNECTED.
     */
    fun acceptCall(callId: String, fromUserId: String, fromName: String) {
        Log.d(TAG, "✅ Accepting call from $fromName")

        currentCallId = callId
        currentPeerId = fromUserId
        _peerName.value = fromName
        _callState.value = CallState.CONNECTING

        createPeerConnection(isInitiator = false)
        createLocalAudioTrack()
    }

    fun onReceiveOffer(callId: String, fromUserId: String, sdp: String) {
        Log.d(TAG, "📞 Received offer from $fromUserId")

        // Drops an offer that arrives for another call or before acceptCall, while currentCallId
        // is still null.
        if (currentCallId != callId) return

        val description = SessionDescription(SessionDescription.Type.OFFER, sdp)

        // Runs setRemoteDescription, then createAnswer, then setLocalDescription, then sends the
        // answer, each step inside the previous one's success callback. A failure at any step
        // calls hangup.
        peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {}

            override fun onSetSuccess() {
                Log.d(TAG, "✅ Remote description set")

                peerConnection?.createAnswer(object : SdpObserver {
                    override fun onCreateSuccess(sessionDescription: SessionDescription) {
                        peerConnection?.setLocalDescription(object : SdpObserver {
                            override fun onCreateSuccess(desc: SessionDescription) {}

                            override fun onSetSuccess() {
                                Log.d(TAG, "✅ Local answer set")
                                WebSocketManager.sendCallAnswer(
                                    callId,
                                    fromUserId,
                                    sessionDescription.description
                                )
                            }

                            override fun onCreateFailure(error: String) {}
                            override fun onSetFailure(error: String) {
                                Log.e(TAG, "Failed to set local answer: $error")
                                hangup()
                            }
                        }, sessionDescription)
                    }

                    override fun onCreateFailure(error: String) {
                        Log.e(TAG, "Failed to create answer: $error")
                        hangup()
                    }
                    override fun onSetSuccess() {}
                    override fun onSetFailure(error: String) {}
                }, MediaConstraints())
            }

            override fun onCreateFailure(error: String) {}
            override fun onSetFailure(error: String) {
                Log.e(TAG, "Failed to set remote description: $error")
                hangup()
            }
        }, description)
    }

    /**
     * Caller side. The state becomes CONNECTED as soon as the remote answer is applied, for
     * example PENDING to CONNECTED, even before ICE reports a connection.
     */
    fun onReceiveAnswer(callId: String, fromUserId: String, sdp: String) {
        if (callId != currentCallId) return

        val description = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {}

            override fun onSetSuccess() {
                Log.d(TAG, "✅ Remote answer set")
                if (_callState.value != CallState.CONNECTED) {
                    _callState.value = CallState.CONNECTED
                }
            }

            override fun onCreateFailure(error: String) {}
            override fun onSetFailure(error: String) {
                Log.e(TAG, "Failed to set remote answer: $error")
                hangup()
            }
        }, description)
    }

    /**
     * Candidates for other calls are dropped, and so are those that arrive when there is no
     * peerConnection. The constructor takes the mid, the line index and then the candidate text.
     */
    fun onReceiveIceCandidate(callId: String, candidate: String, sdpMid: String, sdpMLineIndex: Int) {
        if (callId != currentCallId) return

        val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, candidate)
        peerConnection?.addIceCandidate(iceCandidate)
        Log.d(TAG, "🧊 ICE candidate added")
    }

    /**
     * Sends a reject and then calls hangup, which sends its own hangup message, so the peer
     * receives both while the ids are still set.
     */
    fun rejectCall() {
        Log.d(TAG, "❌ Rejecting call")
        currentCallId?.let { callId ->
            currentPeerId?.let { peerId ->
                WebSocketManager.sendCallReject(callId, peerId)
            }
        }
        hangup()
    }

    fun hangup() {
        // getAndSet lets only the first caller go on, and any caller that arrives during teardown
        // returns.
        if (isClosing.getAndSet(true)) {
            Log.d(TAG, "Already closing, skipping")
            return
        }

        Log.d(TAG, "📞 Hanging up")

        // The hangup message is sent before the ids are cleared, because the ids address it. It
        // goes out whether the hangup started locally or in response to an ICE failure.
        currentCallId?.let { callId ->
            currentPeerId?.let { peerId ->
                WebSocketManager.sendCallHangup(callId, peerId)
            }
        }

        // If a dispose or close call throws, the error is logged and the state is still reset
        // below.
        try {
            localAudioTrack?.dispose()
            localAudioTrack = null
            localAudioSource?.dispose()
            localAudioSource = null

            peerConnection?.close()
            peerConnection?.dispose()
            peerConnection = null
        } catch (e: Exception) {
            Log.e(TAG, "Error closing: ${e.message}")
        }

        currentCallId = null
        currentPeerId = null
        // The next call starts with the microphone on, as its new track does.
        _isMuted.value = false
        _callState.value = CallState.IDLE
        // Releasing the guard here lets the next call be hung up.
        isClosing.set(false)
    }

    /**
     * MAXBUNDLE together with a required RTCP mux puts all media and RTCP on one transport.
     * GATHER_CONTINUALLY keeps gathering candidates after setup, and UNIFIED_PLAN is the semantics
     * that addTrack and onTrack work with.
     */
    private fun createPeerConnection(isInitiator: Boolean) {
        val rtcConfig = PeerConnection.RTCConfiguration(ICE_SERVERS).apply {
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            iceTransportsType = PeerConnection.IceTransportsType.ALL

            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }

        // Once cleanup has disposed the factory, this leaves peerConnection null, so every later
        // ?. call on it does nothing.
        peerConnection = peerConnectionFactory?.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onIceCandidate(iceCandidate: IceCandidate) {
                // Each local candidate is sent to the peer as it is found, but only while the ids
                // are set; candidates gathered after hangup are dropped.
                currentCallId?.let { callId ->
                    currentPeerId?.let { peerId ->
                        WebSocketManager.sendIceCandidate(
                            callId,
                            peerId,
                            iceCandidate.sdp,
                            iceCandidate.sdpMid,
                            iceCandidate.sdpMLineIndex
                        )
                    }
                }
            }

            override fun onTrack(transceiver: RtpTransceiver) {
                Log.d(TAG, "Track added: ${transceiver.mediaType}")
            }

            // ICE CONNECTED marks the call CONNECTED on either side. DISCONNECTED, FAILED or
            // CLOSED during a live call sets ENDED, and 100 ms later hangup runs on the main
            // thread, sends the hangup message and returns the state to IDLE. The delayed hangup
            // is skipped if a teardown is already running at that moment.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                Log.d(TAG, "🔌 ICE connection state: $state")
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED -> {
                        if (_callState.value != CallState.CONNECTED) {
                            _callState.value = CallState.CONNECTED
                        }
                    }
                    PeerConnection.IceConnectionState.DISCONNECTED,
                    PeerConnection.IceConnectionState.FAILED,
                    PeerConnection.IceConnectionState.CLOSED -> {
                        if (_callState.value != CallState.IDLE && _callState.value != CallState.ENDED) {
                            _callState.value = CallState.ENDED
                            // Отложенный hangup в главном потоке, если закрытие ещё не идёт
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (!isClosing.get()) {
                                    hangup()
                                }
                            }, 100)
                        }
                    }
                    else -> {}
                }
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {
                Log.d(TAG, "ICE connection receiving: $receiving")
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
                Log.d(TAG, "ICE candidates removed: ${candidates.size}")
            }

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                Log.d(TAG, "ICE gathering state: $state")
            }

            override fun onSignalingChange(state: PeerConnection.SignalingState) {
                Log.d(TAG, "Signaling state: $state")
            }

            override fun onAddStream(stream: MediaStream) {
                Log.d(TAG, "Stream added")
            }

            override fun onRemoveStream(stream: MediaStream) {
                Log.d(TAG, "Stream removed")
            }

            override fun onDataChannel(dataChannel: DataChannel) {
                Log.d(TAG, "Data channel created")
            }

            override fun onRenegotiationNeeded() {
                Log.d(TAG, "Renegotiation needed")
            }

            // This is how the callee reaches CONNECTED when the remote track arrives. A caller
            // still in PENDING is left for onReceiveAnswer or ICE.
            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                Log.d(TAG, "🎤 Remote track added")
                if (_callState.value == CallState.CONNECTING) {
                    _callState.value = CallState.CONNECTED
                }
            }
        })

        Log.d(TAG, "✅ PeerConnection created")
    }

    /**
     * The source, the track and the stream id are fixed per call. If addTrack returns null, the
     * error is only logged and the call goes on without local audio.
     */
    private fun createLocalAudioTrack() {
        localAudioSource = peerConnectionFactory?.createAudioSource(MediaConstraints())
        localAudioTrack = peerConnectionFactory?.createAudioTrack("audio_track", localAudioSource)

        // Пробуем addTrack
        val sender = peerConnection?.addTrack(localAudioTrack, listOf("stream_id"))
        if (sender == null) {
            Log.e(TAG, "❌ Failed to add audio track")
        } else {
            Log.d(TAG, "✅ Local audio track added via addTrack")
        }
    }

    /**
     * Flips the flag and enables the track to match, so muting from false to true disables the
     * track. The flag still flips when no track exists.
     */
    fun toggleMute() {
        _isMuted.value = !_isMuted.value
        localAudioTrack?.setEnabled(!_isMuted.value)
        Log.d(TAG, "🎤 Mute: ${_isMuted.value}")
    }

    fun toggleSpeaker() {
        _isSpeakerOn.value = !_isSpeakerOn.value
        Log.d(TAG, "🔊 Speaker: ${_isSpeakerOn.value}")
    }

    /**
     * Final teardown, unlike hangup. No hangup message goes to the peer, isMuted is not reset, and
     * isClosing stays set.
     */
    fun cleanup() {
        if (isClosing.getAndSet(true)) {
            return
        }

        try {
            localAudioTrack?.dispose()
            localAudioTrack = null
            localAudioSource?.dispose()
            localAudioSource = null
            peerConnection?.close()
            peerConnection?.dispose()
            peerConnection = null
            // Once the factory is gone, startCall and acceptCall can no longer create a connection
            // on this instance.
            peerConnectionFactory?.dispose()
            peerConnectionFactory = null
        } catch (e: Exception) {
            Log.e(TAG, "Error during cleanup: ${e.message}")
        }

        currentCallId = null
        currentPeerId = null
        _callState.value = CallState.IDLE
    }
}
