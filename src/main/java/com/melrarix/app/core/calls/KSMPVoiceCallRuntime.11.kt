package com.melrarix.app.core.calls

import com.melrarix.app.core.logging.AppLog
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.core.whisper.AnonRoomAuthToken
import com.melrarix.app.core.whisper.WhisperIds
import java.security.MessageDigest
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

class KSMPVoiceCallRuntime(
    private val conversationId: String,
    private val peerNick: String,
    private val anonSocket: AnonSocketService,
    private val callSettingsStore: WhisperCallSettingsStore,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "WhisperCallAndroid"
        /**
         * Each dimension is 2 to 5 digits, so the Int parse cannot overflow; only all-zero values
         * like "00" are rejected later.
         */
        private val VIDEO_KIND_REGEX = Regex("^(jpeg|vp8|vp9|av1)@([0-9]{2,5})x([0-9]{2,5})$")
    }

    private var room: KSMPCallRoom? = null
    private var videoFrameCounter: Long = 0L
    private var selectedProfile: VoiceCodecProfile

    private fun warmupBinaryRelay(session: KSMPCallSession, preferredRoute: String?) {
        // Without a room there is nothing to warm up. The relay call runs in the scope and does
        // not block the caller.
        val headers: KSMPCallRoom = room ?: return
        scope.launch { anonSocket.warmupCallBinaryRelay(headers.id, session.callId, preferredRoute) }
    }

    private fun makeRoom(session: KSMPCallSession): KSMPCallRoom {
        val authToken: String =
            if (((session.e2eVersion ?: 0) > 0)) AnonRoomAuthToken.derive(session.roomId, session.roomSecret) else session.roomSecret
        return KSMPCallRoom(
            id = session.roomId,
            secret = session.roomSecret,
            authToken = authToken,
            senderTag = WhisperIds.randomSenderTag()
        )
    }

    private fun hkdf(secret: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(HKDFParameters(secret, salt, info))
        // 32 bytes is one SHA-256 output length.
        val output: ByteArray = ByteArray(32)
        hkdf.generateBytes(output, 0, output.size)
        return output
    }

    private fun normalizeKind(kind: String?): String? {
        if (kind == null) return null
        // Everything from the first "+gcm" on is cut, so "opus48+gcm" is matched as "opus48".
        val plusGcmIndex: Int = kind.indexOf("+gcm")
        return if (plusGcmIndex >= 0) kind.substring(0, plusGcmIndex) else kind
    }

    private fun nonBlankOrNull(value: String?): String? {
        if (value.isNullOrBlank()) return null
        return value
    }

    private fun isPcm16Kind(kind: String?): Boolean {
        val normalized: String? = normalizeKind(kind)
        return normalized != null && normalized.equals("pcm16", ignoreCase = true)
    }

    private fun sameValue(lhs: String?, rhs: String?): Boolean {
        // Two nulls do not count as the same value.
        return lhs != null && rhs != null && lhs == rhs
    }

    private fun shortTag(value: String?): String {
        if (value.isNullOrBlank()) return "-"
        if (value.length <= 12) return value
        return value.take(12)
    }

    private fun shortHash(value: String?): String {
        if (value.isNullOrBlank()) return "-"
        return try {
            val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
            val raw: ByteArray = digest.digest(value.toByteArray(Charsets.UTF_8))
            // Keeps the first 8 hex digits (4 digest bytes), so logs can correlate values without
            // holding them.
            raw.joinToString("") { "%02x".format(it) }.take(8)
        } catch (_: Throwable) {
            "hasherr"
        }
    }

    private fun nextVideoFrameId(): Long {
        // The first id handed out is 1.
        videoFrameCounter += 1L
        return videoFrameCounter
    }

    private fun splitBinaryPayload(data: ByteArray, maxChunkBytes: Int): List<ByteArray> {
        if (data.isEmpty()) return emptyList()
        // A payload that fits is returned as the same array, not a copy. maxChunkBytes must be
        // positive, because zero would never advance offset.
        if (data.size <= maxChunkBytes) return listOf(data)
        val out: MutableList<ByteArray> = ArrayList()
        var offset: Int = 0
        while (offset < data.size) {
            // Example: 2500 bytes with a limit of 1000 give chunks of 1000, 1000 and 500.
            val end: Int = min(data.size, offset + maxChunkBytes)
            out.add(data.copyOfRange(offset, end))
            offset = end
        }
        return out
    }

    private fun parseVideoKind(kind: String?): ParsedVideoKind? {
        val normalized: String = normalizeKind(kind) ?: return null
        // Expects "<codec>@<width>x<height>"; a blank codec falls back to jpeg.
        val match: MatchResult = VIDEO_KIND_REGEX.matchEntire(normalized) ?: return null
        val codecRaw: String = match.groupValues[1]
        val codec: String = if (codecRaw.isBlank()) "jpeg" else codecRaw
        val width: Int = match.groupValues[2].toIntOrNull() ?: return null
        val height: Int = match.groupValues[3].toIntOrNull() ?: return null
        if (width <= 0 || height <= 0) return null
        return ParsedVideoKind(codec = codec, width = width, height = height)
    }

    private fun toShortArrayLittleEndian(bytes: ByteArray): ShortArray {
        if (bytes.isEmpty()) return ShortArray(0)
        val sampleCount: Int = bytes.size / 2
        val out: ShortArray = ShortArray(sampleCount)
        var index: Int = 0
        var sampleIndex: Int = 0
        // Pairs are read low byte first; an odd trailing byte is dropped, so 5 bytes give 2
        // samples, and bytes 0x34, 0x12 give the sample 0x1234.
        while (index + 1 < bytes.size && sampleIndex < sampleCount) {
            val low: Int = bytes[index].toInt() and 0xff
            val high: Int = bytes[index + 1].toInt() and 0xff
            out[sampleIndex] = ((high shl 8) or low).toShort()
            index += 2
            sampleIndex += 1
        }
        return out
    }

    private fun toByteArrayLittleEndian(shorts: ShortArray): ByteArray {
        val out: ByteArray = ByteArray(shorts.size * 2)
        var index: Int = 0
        shorts.forEach { sample ->
            val value: Int = sample.toInt()
            out[index] = (value and 0xff).toByte()
            // The sign-extended Int is shifted and masked, so the sample -1 is written as 0xff,
            // 0xff and reads back as -1.
            out[index + 1] = ((value ushr 8) and 0xff).toByte()
            index += 2
        }
        return out
    }

    private fun resolveVoiceCodecKind(kind: String?): String {
        // A null kind falls back to the selected profile's kind, even when PCM is forced.
        val normalized: String = normalizeKind(kind) ?: return selectedProfile.kind
        val resolvedValue: String
        // Forcing PCM overrides every non-null kind, known or unknown.
        if (callSettingsStore.getForcePcmCalls()) {
            resolvedValue = "pcm16"
            AppLog.d(TAG, "resolveVoiceCodecKind forcePcm kind=$kind -> $resolvedValue")
        } else {
            // Locale.ROOT keeps lowercasing independent of the device locale. Unknown kinds fall
            // back to the selected profile.
            val value: String = when (normalized.lowercase(java.util.Locale.ROOT)) {
                "opus16", "opus" -> normalized.lowercase(java.util.Locale.ROOT)
                "opus48" -> normalized.lowercase(java.util.Locale.ROOT)
                "opus48u" -> normalized.lowercase(java.util.Locale.ROOT)
                "pcm16" -> normalized.lowercase(java.util.Locale.ROOT)
                else -> selectedProfile.kind
            }
            resolvedValue = value
            AppLog.d(
                TAG,
                "resolveVoiceCodecKind input=$kind normalized=$normalized resolved=$resolvedValue selectedNow=${profileSummary(
                    selectedProfile)}"
            )
        }
        return resolvedValue
    }

    private fun parseTransport(raw: String?): KSMPVoiceTransport? {
        val normalized: String? = raw?.trim()
        // Only surrounding whitespace is ignored; matching is case-sensitive.
        return when (normalized) {
            KSMPVoiceTransport.RELAY.raw -> KSMPVoiceTransport.RELAY
            KSMPVoiceTransport.CALL_MEDIA_V1.raw -> KSMPVoiceTransport.CALL_MEDIA_V1
            KSMPVoiceTransport.WS_BINARY_V1.raw -> KSMPVoiceTransport.WS_BINARY_V1
            else -> null
        }
    }

    private fun parseCryptoMode(raw: String): WhisperCallSettingsStore.CallCryptoMode? {
        return when (raw.trim()) {
            "session" -> WhisperCallSettingsStore.CallCryptoMode.SESSION
            "periodic" -> WhisperCallSettingsStore.CallCryptoMode.PERIODIC
            "perPacket" -> WhisperCallSettingsStore.CallCryptoMode.PER_PACKET
            else -> null
        }
    }

    private fun parsePcmMode(raw: String): WhisperCallSettingsStore.PcmLosslessMode? {
        return when (raw.trim()) {
            "raw" -> WhisperCallSettingsStore.PcmLosslessMode.RAW
            "echo_cancelled", "aec", "echoCancelled" -> WhisperCallSettingsStore.PcmLosslessMode.ECHO_CANCELLED
            else -> null
        }
    }

    private fun toWireValue(startMode: StreamVoiceCallStartMode): String {
        return when (startMode) {
            StreamVoiceCallStartMode.AUTOMATIC -> "direct"
            StreamVoiceCallStartMode.FORCE_TOR -> "tor"
        }
    }

    private fun toWireValue(cryptoMode: WhisperCallSettingsStore.CallCryptoMode): String {
        return when (cryptoMode) {
            WhisperCallSettingsStore.CallCryptoMode.SESSION -> "session"
            WhisperCallSettingsStore.CallCryptoMode.PERIODIC -> "periodic"
            WhisperCallSettingsStore.CallCryptoMode.PER_PACKET -> "perPacket"
        }
    }

    private fun toWireValue(quality: WhisperCallSettingsStore.VoiceQuality, kind: String): String {
        // The quality setting only affects the opus16 and opus kinds. Every other kind, including
        // pcm16, reports "basic".
        return when (kind.lowercase(java.util.Locale.ROOT)) {
            "opus48u" -> "ultra"
            "opus48" -> "hd"
            "opus16", "opus" -> if ((quality == WhisperCallSettingsStore.VoiceQuality.ECONOMY)) "economy" else "basic"
            else -> "basic"
        }
    }

    private fun Boolean?.orFalse(): Boolean {
        // Treats null as false.
        return this == true
    }

    private data class PendingIncomingWhisperOffer(
        val kind: KSMPCallKind,
        val mediaKind: String?,
        val callTransport: String?,
        val callCryptoMode: String?,
        val callPcmMode: String?
    )

    private data class ParsedVideoKind(val codec: String, val width: Int, val height: Int)
}
