/*
 * Keeps call settings in a private SharedPreferences file and mirrors each one in Compose state,
 * so UI that reads a property recomposes when it changes. Each property is read from storage once,
 * at construction. The update methods are the only way to change a value: they set the state first
 * and then queue the write with apply. The resolve methods turn the current settings, or values
 * the caller passes in, into per-minute rates, a codec profile and a PCM mode string.
 */
package com.melrarix.app.core.settings

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.melrarix.app.core.calls.VoiceCodecProfile
import com.melrarix.app.core.calls.VoiceCodecProfiles

class WhisperCallSettingsStore(context: Context) {
    /**
     * The application context is used so the store never keeps a reference to a shorter-lived
     * context that was passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Property initializers run in declaration order, so prefs must stay declared above these;
     * otherwise the load methods would read it before it is assigned.
     */
    var voiceQuality by mutableStateOf(loadVoiceQuality())
        private set
    var forceOpusCalls by mutableStateOf(loadForceOpusCalls())
        private set
    var forcePcmCalls by mutableStateOf(loadForcePcmCalls())
        private set
    var pcmLosslessMode by mutableStateOf(loadPcmLosslessMode())
        private set
    var callCryptoMode by mutableStateOf(loadCallCryptoMode())
        private set
    var videoQuality by mutableStateOf(loadVideoQuality())
        private set

    enum class VoiceQuality {
        ECONOMY,
        BASIC,
        HD,
        ULTRA,
    }

    enum class PcmLosslessMode {
        ECHO_CANCELLED,
        RAW,
    }

    enum class CallCryptoMode {
        SESSION,
        PERIODIC,
        PER_PACKET,
    }

    enum class VideoQuality {
        AUTO,
        P480,
        P540,
        P720,
    }

    fun updateVoiceQuality(value: VoiceQuality) {
        voiceQuality = value
        prefs.edit().putString(KEY_VOICE_QUALITY, value.name).apply()
    }

    // Forcing Opus and forcing PCM are mutually exclusive; enabling one clears the other.
    fun updateForceOpusCalls(value: Boolean) {
        forceOpusCalls = value
        if (value) {
            forcePcmCalls = false
            // Clearing the stored PCM flag as well means a restart can never load both force flags
            // as true.
            prefs.edit().putBoolean(KEY_FORCE_PCM_CALLS, false).apply()
        }
        prefs.edit().putBoolean(KEY_FORCE_OPUS_CALLS, value).apply()
    }

    fun updateForcePcmCalls(value: Boolean) {
        forcePcmCalls = value
        if (value) {
            forceOpusCalls = false
            prefs.edit().putBoolean(KEY_FORCE_OPUS_CALLS, false).apply()
        }
        prefs.edit().putBoolean(KEY_FORCE_PCM_CALLS, value).apply()
    }

    fun updatePcmLosslessMode(value: PcmLosslessMode) {
        pcmLosslessMode = value
        prefs.edit().putString(KEY_PCM_LOSSLESS_MODE, value.name).apply()
    }

    fun updateCallCryptoMode(value: CallCryptoMode) {
        callCryptoMode = value
        prefs.edit().putString(KEY_CALL_CRYPTO_MODE, value.name).apply()
    }

    fun updateVideoQuality(value: VideoQuality) {
        videoQuality = value
        prefs.edit().putString(KEY_VIDEO_QUALITY, value.name).apply()
    }

    fun resolveAudioRatePerMinute(
        quality: VoiceQuality = voiceQuality,
        forcePcm: Boolean = forcePcmCalls,
    ): Int = when {
        // forcePcm is checked first, so an ULTRA call with forcePcm costs 10, not 5; ECONOMY and
        // BASIC both fall through to 1.
        forcePcm -> 10
        quality == VoiceQuality.ULTRA -> 5
        quality == VoiceQuality.HD -> 3
        else -> 1
    }

    /**
     * The when is exhaustive over the enum, so adding a CallCryptoMode will not compile until it
     * gets a rate here.
     */
    fun resolveCryptoRatePerMinute(mode: CallCryptoMode = callCryptoMode): Int = when (mode) {
        CallCryptoMode.SESSION -> 0
        CallCryptoMode.PERIODIC -> 5
        CallCryptoMode.PER_PACKET -> 10
    }

    /**
     * With the defaults BASIC, no forced PCM and SESSION, this gives audio 1 and crypto 0.
     */
    fun resolveVoiceRate(
        quality: VoiceQuality = voiceQuality,
        forcePcm: Boolean = forcePcmCalls,
        cryptoMode: CallCryptoMode = callCryptoMode,
    ): WhisperCallRate = WhisperCallRate(
        audioPerMinute = resolveAudioRatePerMinute(quality, forcePcm),
        cryptoPerMinute = resolveCryptoRatePerMinute(cryptoMode),
    )

    /**
     * This uses the same inputs and formulas as resolveVoiceRate.
     */
    fun resolveVideoRate(
        quality: VoiceQuality = voiceQuality,
        forcePcm: Boolean = forcePcmCalls,
        cryptoMode: CallCryptoMode = callCryptoMode,
    ): WhisperCallRate = WhisperCallRate(
        audioPerMinute = resolveAudioRatePerMinute(quality, forcePcm),
        cryptoPerMinute = resolveCryptoRatePerMinute(cryptoMode),
    )

    fun resolveVoiceCodecProfile(
        quality: VoiceQuality = voiceQuality,
        forcePcm: Boolean = forcePcmCalls,
    ): VoiceCodecProfile = when {
        // Forced PCM wins over the quality setting; otherwise the profile follows quality alone.
        forcePcm -> VoiceCodecProfiles.fromKind("pcm16")
        else -> VoiceCodecProfiles.forQuality(quality)
    }

    /**
     * The kind is lowercased before the check, so "PCM16" matches too; any other kind gets null
     * whatever the lossless mode is.
     */
    fun resolveCallPcmModeForKind(kind: String): String? {
        if (kind.lowercase() != "pcm16") return null
        return when (pcmLosslessMode) {
            PcmLosslessMode.ECHO_CANCELLED -> "echoCancelled"
            PcmLosslessMode.RAW -> "raw"
        }
    }

    /**
     * The getString default covers a missing key. runCatching turns the exception valueOf throws
     * for an unknown stored name into null, and the elvis then falls back to BASIC.
     */
    private fun loadVoiceQuality(): VoiceQuality =
        prefs.getString(KEY_VOICE_QUALITY, VoiceQuality.BASIC.name)
            ?.let { stored -> runCatching { VoiceQuality.valueOf(stored) }.getOrNull() }
            ?: VoiceQuality.BASIC

    private fun loadForceOpusCalls(): Boolean =
        prefs.getBoolean(KEY_FORCE_OPUS_CALLS, false)

    private fun loadForcePcmCalls(): Boolean =
        prefs.getBoolean(KEY_FORCE_PCM_CALLS, false)

    /**
     * This uses the same fallback pattern as voice quality, with RAW as the default for a missing
     * or unreadable value.
     */
    private fun loadPcmLosslessMode(): PcmLosslessMode =
        prefs.getString(KEY_PCM_LOSSLESS_MODE, PcmLosslessMode.RAW.name)
            ?.let { stored -> runCatching { PcmLosslessMode.valueOf(stored) }.getOrNull() }
            ?: PcmLosslessMode.RAW

    private fun loadCallCryptoMode(): CallCryptoMode =
        prefs.getString(KEY_CALL_CRYPTO_MODE, CallCryptoMode.SESSION.name)
            ?.let { stored -> runCatching { CallCryptoMode.valueOf(stored) }.getOrNull() }
            ?: CallCryptoMode.SESSION

    private fun loadVideoQuality(): VideoQuality =
        prefs.getString(KEY_VIDEO_QUALITY, VideoQuality.AUTO.name)
            ?.let { stored -> runCatching { VideoQuality.valueOf(stored) }.getOrNull() }
            ?: VideoQuality.AUTO

    companion object {
        /**
         * The file name and these keys are the persisted format, so renaming any of them orphans
         * values already saved on devices.
         */
        private const val PREFS_NAME = "melrarix_android_call_settings"
        private const val KEY_VOICE_QUALITY = "voice_quality"
        private const val KEY_FORCE_OPUS_CALLS = "force_opus_calls"
        private const val KEY_FORCE_PCM_CALLS = "force_pcm_calls"
        private const val KEY_PCM_LOSSLESS_MODE = "pcm_lossless_mode"
        private const val KEY_CALL_CRYPTO_MODE = "call_crypto_mode"
        private const val KEY_VIDEO_QUALITY = "video_quality"
    }
}
