// Stand-in for the native WebRTC engine, which can't load on the JVM: tracks, sources, streams and
// RTP handles. No audio is captured or played. Types CallManager only names are empty.
package org.webrtc

open class MediaStreamTrack internal constructor() {
    enum class MediaType

    fun setEnabled(enable: Boolean) = true

    fun dispose() {}
}

class AudioTrack internal constructor() : MediaStreamTrack()

class AudioSource internal constructor() {
    fun dispose() {}
}

class MediaStream private constructor()

class DataChannel private constructor()

class RtpSender internal constructor()

class RtpReceiver private constructor()

class RtpTransceiver private constructor(val mediaType: MediaStreamTrack.MediaType)
