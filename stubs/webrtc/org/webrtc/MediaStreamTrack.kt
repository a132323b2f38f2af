// Stand-in for the native WebRTC engine, which can't load on the JVM: tracks, sources, streams and
// RTP handles. No audio is captured or played; a track only keeps its id and enabled flag.
package org.webrtc

open class MediaStreamTrack internal constructor(private val trackId: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO }

    private var isEnabled = true
    private var disposed = false

    fun id() = trackId

    fun enabled() = isEnabled

    fun setEnabled(enable: Boolean): Boolean {
        check(!disposed) { "MediaStreamTrack has been disposed." }
        isEnabled = enable
        return true
    }

    fun dispose() {
        disposed = true
    }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id)

class AudioSource internal constructor()

class MediaStream internal constructor()

class DataChannel private constructor()

class RtpSender internal constructor()

class RtpReceiver internal constructor()

class RtpTransceiver internal constructor(val mediaType: MediaStreamTrack.MediaType)
