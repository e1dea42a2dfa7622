// Stand-in for androidx.camera.view.video.AudioConfig (CameraX, not served here): whether a
// recording takes sound. Only the members the app calls.
package androidx.camera.view.video

class AudioConfig private constructor(val audioEnabled: Boolean) {
    companion object {
        @JvmStatic
        fun create(enableAudio: Boolean): AudioConfig = AudioConfig(enableAudio)
    }
}
