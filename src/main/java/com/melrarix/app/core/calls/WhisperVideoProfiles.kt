/*
 * Maps the user's video quality setting and relay preference to one of four fixed resolution,
 * bitrate and frame-rate profiles; resolve holds all the selection logic and returns these shared
 * values.
 */
package com.melrarix.app.core.calls

import com.melrarix.app.core.settings.WhisperCallSettingsStore

/**
 * Пресеты качества видео звонков Whisper: 480p, 540p и 720p, а также отдельный 480p-профиль
 * для бинарного relay. Если качество не 480p и не 720p, используется 540p.
 */
object WhisperVideoProfiles {
    val P720 = WhisperVideoProfile(
        width = 1280,
        height = 720,
        minBitrateKbps = 1200,
        maxBitrateKbps = 3200,
        minFps = 24.0,
        maxFps = 30.0,
    )
    val P540 = WhisperVideoProfile(
        width = 960,
        height = 540,
        minBitrateKbps = 800,
        maxBitrateKbps = 1800,
        minFps = 24.0,
        maxFps = 30.0,
    )
    val P480 = WhisperVideoProfile(
        width = 854,
        height = 480,
        minBitrateKbps = 500,
        maxBitrateKbps = 1200,
        minFps = 24.0,
        maxFps = 30.0,
    )
    /**
     * Compared with P480, this profile raises the bitrate range to 900–1800 kbps but lowers the
     * frame rate to 20–24 fps.
     */
    val P480_BINARY = WhisperVideoProfile(
        width = 854,
        height = 480,
        minBitrateKbps = 900,
        maxBitrateKbps = 1800,
        minFps = 20.0,
        maxFps = 24.0,
    )

    fun resolve(
        quality: WhisperCallSettingsStore.VideoQuality,
        prefersBinaryRelay: Boolean,
    ): WhisperVideoProfile {
        // The relay preference overrides the chosen quality, so a user who picked 720p still gets
        // 854x480 whenever prefersBinaryRelay is true.
        if (prefersBinaryRelay) return P480_BINARY
        return when (quality) {
            WhisperCallSettingsStore.VideoQuality.P480 -> P480
            WhisperCallSettingsStore.VideoQuality.P720 -> P720
            else -> P540
        }
    }
}
