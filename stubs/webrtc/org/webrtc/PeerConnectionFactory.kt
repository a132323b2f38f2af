// Stand-in for the native WebRTC engine, which can't load on the JVM: the factory handing out peer
// connections, audio sources and audio tracks.
package org.webrtc

import android.content.Context

/**
 * Hands out connections, sources and tracks, ignoring all configuration arguments.
 */
class PeerConnectionFactory private constructor() {

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setEnableInternalTracer(enable: Boolean) = this

            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder()
        }
    }

    class Options

    class Builder internal constructor() {
        fun setOptions(options: Options) = this

        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer) =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack()

    fun dispose() {}

    companion object {
        /**
         * Does nothing in this stub, whereas real WebRTC loads its native library here.
         */
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder() = Builder()
    }
}
