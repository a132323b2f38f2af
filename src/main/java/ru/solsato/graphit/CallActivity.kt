package ru.solsato.graphit

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.solsato.graphit.webrtc.CallManager
import ru.solsato.graphit.webrtc.CallState

/**
 * The call screen. The incoming call is accepted with the offer's sdp from the dialog. The activity
 * finishes as soon as the call ends.
 */
class CallActivity : ComponentActivity() {
    private lateinit var callManager: CallManager

    // The call waits for the microphone answer, since the engine opens the microphone at the start.
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { accept() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callManager = CallManager(this)
        currentCallManager = callManager
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_COMMUNICATION
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            accept()
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
        setContent {
            CallScreen(callManager = callManager)
        }
    }

    private fun accept() {
        val peerId = intent.getStringExtra("peerId") ?: ""
        val peerName = intent.getStringExtra("peerName") ?: ""
        val callId = intent.getStringExtra("callId") ?: ""
        callManager.acceptCall(callId = callId, fromUserId = peerId, fromName = peerName)
        callManager.onReceiveOffer(callId = callId, fromUserId = peerId, sdp = intent.getStringExtra("sdp") ?: "")
        // Collected only once the call has left IDLE, so IDLE (or ENDED) means it is over.
        lifecycleScope.launch {
            callManager.callState.collect { state ->
                if (state == CallState.IDLE || state == CallState.ENDED) finish()
            }
        }
    }

    override fun onDestroy() {
        // Leaving the screen ends a call still running; the peer gets call_hangup.
        callManager.hangup()
        callManager.cleanup()
        if (currentCallManager === callManager) currentCallManager = null
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_NORMAL
        super.onDestroy()
    }
}

@Composable
private fun CallScreen(callManager: CallManager) {
    val context = LocalContext.current
    val state by callManager.callState.collectAsState()
    val isMuted by callManager.isMuted
    val isSpeakerOn by callManager.isSpeakerOn

    // CallManager only keeps the flag; the audio is routed here.
    LaunchedEffect(isSpeakerOn) {
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn = isSpeakerOn
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF1C1C1E)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        incomingCallTitle()
        Text(callManager.peerName.value, color = Color.White, fontSize = 28.sp)
        Text(
            text = when (state) {
                CallState.PENDING -> "Вызов…"
                CallState.CONNECTING -> "Соединение…"
                CallState.CONNECTED -> "Идёт разговор"
                CallState.REJECTED -> "Звонок отклонён"
                CallState.IDLE, CallState.ENDED -> "Звонок завершён"
            },
            color = Color(0xFF8E8E93)
        )
        Spacer(Modifier.height(48.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Button(onClick = { callManager.toggleMute() }) {
                Text(if (isMuted) "Включить микрофон" else "Выключить микрофон")
            }
            Button(onClick = { callManager.toggleSpeaker() }) {
                Text(if (isSpeakerOn) "Динамик: вкл" else "Динамик: выкл")
            }
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = { callManager.hangup() },
            colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
        ) {
            Text("Завершить", color = Color.White)
        }
    }
}
