/*
 * Turns a chosen voice quality, or a kind string, into a codec profile; every profile here runs at
 * 48000 Hz.
 */
package com.melrarix.app.core.calls

import com.melrarix.app.core.settings.WhisperCallSettingsStore

object VoiceCodecProfiles {
    fun forQuality(quality: WhisperCallSettingsStore.VoiceQuality): VoiceCodecProfile {
        return when (quality) {
            // Economy and basic share the opus16 kind and differ only in bitrate.
            WhisperCallSettingsStore.VoiceQuality.ECONOMY ->
                VoiceCodecProfile("opus16", 48000, 32000)
            WhisperCallSettingsStore.VoiceQuality.BASIC ->
                VoiceCodecProfile("opus16", 48000, 64000)
            WhisperCallSettingsStore.VoiceQuality.HD ->
                VoiceCodecProfile("opus48", 48000, 128000)
            WhisperCallSettingsStore.VoiceQuality.ULTRA ->
                VoiceCodecProfile("opus48u", 48000, 192000)
        }
    }

    fun fromKind(kind: String): VoiceCodecProfile {
        // Matching ignores case, and "opus" means opus16. Opus16 always comes back at 64000, so an
        // economy bitrate can't be recovered from its kind.
        return when (kind.lowercase()) {
            "opus16", "opus" -> VoiceCodecProfile("opus16", 48000, 64000)
            "opus48" -> VoiceCodecProfile("opus48", 48000, 128000)
            "opus48u" -> VoiceCodecProfile("opus48u", 48000, 192000)
            else -> VoiceCodecProfile("pcm16", 48000, 0)
        }
    }
}
