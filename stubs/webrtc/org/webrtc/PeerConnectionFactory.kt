// Stand-in for the native WebRTC engine, which can't load on the JVM: the factory that the engine
// must be initialized for, handing out peer connections, audio sources and audio tracks.
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor(private val options: Options?) {

    class InitializationOptions internal constructor(
        internal val applicationContext: Context,
        internal val enableInternalTracer: Boolean
    ) {
        class Builder internal constructor(private val applicationContext: Context) {
            private var enableInternalTracer = false

            fun setEnableInternalTracer(enable: Boolean) = apply { enableInternalTracer = enable }

            fun createInitializationOptions() = InitializationOptions(applicationContext, enableInternalTracer)
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder(context)
        }
    }

    class Options

    class Builder internal constructor() {
        private var options: Options? = null

        fun setOptions(options: Options) = apply { this.options = options }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory(options)
        }
    }

    private var disposed = false

    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection {
        check(!disposed) { "PeerConnectionFactory has been disposed." }
        return PeerConnection(rtcConfig, observer)
    }

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)

    fun dispose() {
        disposed = true
    }

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder() = Builder()
    }
}
