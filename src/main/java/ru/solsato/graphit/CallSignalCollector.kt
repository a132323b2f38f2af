package ru.solsato.graphit

import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector


/**
 * Handles call signaling messages from the flow and ignores all other message types.
 */
class CallSignalCollector(private val incomingCall: MutableState<IncomingCall?>) : FlowCollector<WsMessage> {
    override suspend fun emit(message: WsMessage) {
        when (message) {
            is WsMessage.CallOffer -> {
                Log.d("Call", "📞 Incoming call offer from ${message.from}")
                // Only records the offer. callerName reuses the sender id.
                incomingCall.value = IncomingCall(
                    callId = message.callId,
                    fromUserId = message.from,
                    fromName = message.from,
                    sdp = message.sdp
                )
            }
            is WsMessage.CallAnswer -> {
                Log.d("Call", "📞 Call answer from ${message.from}")
                // Answers and ICE candidates are dropped when no call manager exists.
                currentCallManager?.onReceiveAnswer(message.callId, message.from, message.sdp)
            }
            is WsMessage.IceCandidate -> {
                Log.d("Call", "🧊 ICE candidate from ${message.from}")
                currentCallManager?.onReceiveIceCandidate(
                    message.callId,
                    message.candidate,
                    message.sdpMid,
                    message.sdpMlineIndex
                )
            }
            is WsMessage.CallHangup -> {
                Log.d("Call", "📞 Hangup from ${message.from}")
                // Clears any pending offer as well, even when no call manager exists.
                currentCallManager?.hangup()
                incomingCall.value = null
            }
            is WsMessage.CallReject -> {
                Log.d("Call", "❌ Call reject from ${message.from}")
                // A reject is handled the same as a hangup.
                currentCallManager?.hangup()
                incomingCall.value = null
            }
            else -> {}
        }
    }
}
