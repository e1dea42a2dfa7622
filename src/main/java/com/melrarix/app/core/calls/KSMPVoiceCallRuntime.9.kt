package com.melrarix.app.core.calls

import android.app.Application
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class KSMPVoiceCallRuntime(
    application: Application,
) {
    private val appContext = application.applicationContext
    /**
     * SupervisorJob keeps one failing retry loop from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _state = MutableStateFlow(KSMPVoiceRuntimeState())
    private var selectedCryptoMode = WhisperCallSettingsStore.CallCryptoMode.SESSION

    private var room: KSMPCallRoom? = null
    private var currentSession: KSMPCallSession? = null

    private var helloRetryJob: Job? = null

    private var readyRetryJob: Job? = null

    private var rootKey: ByteArray? = null
    private var localSendKey: ByteArray? = null
    private var peerSendKey: ByteArray? = null
    private var sendCounter: Long = 0
    private var callEpoch: Int = 0

    private var peerReady: Boolean = false
    private var didReceiveHello: Boolean = false

    /** 由根密钥按 callId 与 label 派生通话密钥；根密钥未就绪时返回 null。 */
    private fun deriveCallKey(callId: String, label: String): ByteArray? {
        val key = rootKey ?: return null
        return hkdf(key, "melrarix.whisper.call.salt".toByteArray(Charsets.UTF_8),
            "melrarix.whisper.call.$callId.$label".toByteArray(Charsets.UTF_8))
    }

    /** 通话安全码：由通话密钥的摘要生成校验码与 emoji；无通话或空闲时清空。 */
    private fun updateCallVerificationState() {
        // An IDLE phase clears the code even while a session object still exists.
        val callId = currentSession?.callId?.takeIf { _state.value.phase != KSMPVoiceRuntimePhase.IDLE }
        val key = callId?.let { deriveCallKey(it, "key") }
        if (key == null) {
            _state.value = _state.value.copy(verificationCode = "", verificationDisplayCode = "", verificationEmoji = emptyList())
            return
        }
        // SHA-256 摘要映射为 28 个字符的校验码。
        val digest = MessageDigest.getInstance("SHA-256").digest(key + "melrarix.whisper.call.verify.v1".toByteArray(Charsets.UTF_8))
        val code = formatVerificationCode(digest)
        _state.value = _state.value.copy(verificationCode = code, verificationDisplayCode = displayVerificationCode(code), verificationEmoji = verificationEmoji(digest))
    }

    private fun formatVerificationCode(digest: ByteArray): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray()
        val builder = StringBuilder()
        for (byte in digest) {
            // SHA-256 gives 32 bytes, but only the first 28 are used. That makes 7 groups of 4
            // joined by "-".
            if (builder.length >= 28) break
            // The alphabet has 32 characters with no I, O, 0 or 1. Each byte is taken mod 32, so
            // 0xFF (255) maps to index 31, which is '9'.
            builder.append(alphabet[((byte.toInt() and 0xff) % alphabet.size)])
        }
        return builder.toString().chunked(4).joinToString("-")
    }

    private fun displayVerificationCode(fullCode: String): String {
        // The display form keeps only the first 20 characters, as 5 groups of 4.
        val compact = fullCode.replace("-", "").take(20)
        return compact.chunked(4).joinToString("-")
    }

    /** 通话安全码的 emoji 列表。
     *
     * 当前规则：
     * - 采用稳定映射表 + digest 偏移
     * - 只取前 4 个，保持紧凑展示
     */
    private fun verificationEmoji(digest: ByteArray): List<String> {
        val palette = listOf(
            // 动物
            "🦊", "🐼", "🐯", "🐨", "🦁", "🐸", "🐵", "🐶",
            "🐱", "🦄", "🐙", "🐬", "🦉", "🦋", "🐢", "🦜",
            // 自然
            "🌙", "⭐️", "☀️", "🌧️", "🔥", "❄️", "🌊", "🍀",
            "🌵", "🌸", "🌻", "🍓", "🍋", "🍉", "🥥", "🍯",
            // 物件
            "🎈", "🎧", "🎲", "🎯", "🎹", "🎸", "🎻", "📻",
            "📸", "💡", "🔒", "🛡️", "🧭", "⌛️", "🗝️", "📡",
            // 交通/地点
            "🚲", "🚀", "🛰️", "⛵️", "🚦", "🏔️", "🏝️", "🌋",
            // 游戏/生活
            "🏀", "⚽️", "🥁", "🎬", "🧩", "♟️", "📚", "✏️",
        )

        // The palette has 64 entries, so each of the first 4 digest bytes picks palette[byte mod
        // 64].
        return digest.take(4).map { value ->
            palette[(value.toInt() and 0xff) % palette.size]
        }
    }

    /** 根密钥 + 角色方向 → 子密钥。 */
    private fun deriveDirectionalKey(baseKey: ByteArray, callId: String, role: String): ByteArray =
        hkdf(
            baseKey,
            "melrarix.whisper.call.dir.salt".toByteArray(Charsets.UTF_8),
            "melrarix.whisper.call.$callId.dir.$role".toByteArray(Charsets.UTF_8),
        )

    /** SESSION/PERIODIC 直接使用基础密钥；PER_PACKET 按 epoch 与计数器逐包派生。 */
    private fun deriveFrameKey(baseKey: ByteArray, callId: String, epoch: Int, counter: Long): ByteArray =
        when (selectedCryptoMode) {
            WhisperCallSettingsStore.CallCryptoMode.SESSION,
            WhisperCallSettingsStore.CallCryptoMode.PERIODIC -> baseKey
            WhisperCallSettingsStore.CallCryptoMode.PER_PACKET -> hkdf(
                baseKey,
                "melrarix.whisper.call.packet.salt".toByteArray(Charsets.UTF_8),
                "melrarix.whisper.call.$callId.e$epoch.packet.$counter".toByteArray(Charsets.UTF_8),
            )
        }

    /** AES-GCM 加密通话数据。
     *
     * - Nonce：4 字节发送方前缀 + 8 字节单调计数器。
     * - 输出为 nonce + 密文；失败时返回 null。
     */
    private fun encryptVoiceData(callId: String, encoded: ByteArray): ByteArray? {
        val baseKey = localSendKey ?: return null
        val counter = sendCounter
        // 每帧自增，保证同一密钥下 nonce 不重复
        sendCounter = counter + 1

        val senderNonce = callNoncePrefix()
        // Bytes 4–11 hold the counter big-endian, so counter 258 gives nonce[10] = 0x01 and
        // nonce[11] = 0x02. extractCounter reads the same layout back.
        val nonce = ByteArray(12)
        System.arraycopy(senderNonce, 0, nonce, 0, 4)
        nonce[4] = ((counter ushr 56) and 0xFF).toByte()
        nonce[5] = ((counter ushr 48) and 0xFF).toByte()
        nonce[6] = ((counter ushr 40) and 0xFF).toByte()
        nonce[7] = ((counter ushr 32) and 0xFF).toByte()
        nonce[8] = ((counter ushr 24) and 0xFF).toByte()
        nonce[9] = ((counter ushr 16) and 0xFF).toByte()
        nonce[10] = ((counter ushr 8) and 0xFF).toByte()
        nonce[11] = (counter and 0xFF).toByte()

        val frameKey = deriveFrameKey(baseKey, callId, callEpoch, counter)
        return runCatching {
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                javax.crypto.Cipher.ENCRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(frameKey, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, nonce),
            )
            nonce + cipher.doFinal(encoded)
        }.getOrNull()
    }

    /**
     * 解密通话数据。
     *
     * peerSendKey 未就绪时退回由通话密钥派生的对端方向密钥（epoch 0）。
     */
    private fun decryptVoiceData(callId: String, data: ByteArray, payloadCrypto: String?, payloadEpoch: Int?): ByteArray? {
        // Only payloads whose crypto tag contains "+gcm" are accepted. Anything else is dropped
        // without trying any key.
        if (payloadCrypto == null || !payloadCrypto.contains("+gcm")) {
            return null
        }
        // Needs more than the 12-byte nonce, otherwise there is no ciphertext to open.
        if (data.size <= 12) return null

        val candidates = mutableListOf<Pair<ByteArray, Int>>()
        // Uses the sender's epoch when the payload carries one, otherwise the local epoch.
        peerSendKey?.let { candidates += it to (payloadEpoch ?: callEpoch) }

        val fallbackKey = deriveFallbackPeerKey(callId)
        // The fallback is only tried while no peer send key is set, and it always uses epoch 0.
        // The role is the opposite of ours: an outgoing call decrypts with the "resp" key.
        if (fallbackKey != null && peerSendKey == null) {
            candidates += fallbackKey to 0
        }

        candidates.forEach { (key, epoch) ->
            val plain = openCallData(callId, key, epoch, data)
            if (plain != null) return plain
        }

        return null
    }

    private fun deriveFallbackPeerKey(callId: String): ByteArray? {
        val base = deriveCallKey(callId, "key") ?: return null
        return deriveDirectionalKey(base, callId, if (currentSession?.isIncoming == false) "resp" else "init")
    }

    private fun openCallData(callId: String, baseKey: ByteArray, epoch: Int, data: ByteArray): ByteArray? {
        if (data.size <= 12) return null

        val nonce = data.copyOfRange(0, 12)
        val ciphertext = data.copyOfRange(12, data.size)
        val counter = extractCounter(nonce) ?: return null
        // In PER_PACKET mode the frame key comes from the counter carried in the nonce, so the
        // sender's layout must match exactly or decryption fails.
        val frameKey = deriveFrameKey(baseKey, callId, epoch, counter)
        return runCatching {
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                javax.crypto.Cipher.DECRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(frameKey, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, nonce),
            )
            cipher.doFinal(ciphertext)
        }.getOrNull()
    }

    private fun extractCounter(nonce: ByteArray): Long? {
        if (nonce.size < 12) return null
        var value = 0L
        for (idx in 4..11) {
            value = (value shl 8) or (nonce[idx].toLong() and 0xFF)
        }
        return value
    }

    private fun callNoncePrefix(): ByteArray {
        val tag = room?.mySenderTag ?: ""
        // 媒体类型写进 nonce 前缀，音频与视频的 nonce 前缀互不相同
        val digest = MessageDigest.getInstance("SHA-256").digest((tag + "|voice").toByteArray(Charsets.UTF_8))
        return digest.copyOfRange(0, 4)
    }

    private fun videoNoncePrefix(): ByteArray {
        val tag = room?.mySenderTag ?: ""
        val digest = MessageDigest.getInstance("SHA-256").digest((tag + "|video").toByteArray(Charsets.UTF_8))
        return digest.copyOfRange(0, 4)
    }

    private fun scheduleHelloRetry() {
        // Cancels any earlier loop so only one hello retry runs at a time. It stops once the
        // session is cleared or a hello arrives.
        helloRetryJob?.cancel()
        helloRetryJob = scope.launch {
            while (currentSession != null && !didReceiveHello) {
                delay(1000)
                // Rechecks after the 1000 ms wait so no extra hello is sent once the peer has
                // answered.
                if (didReceiveHello) break
                sendHello(force = true)
            }
        }
    }

    private fun scheduleReadyRetry() {
        readyRetryJob?.cancel()
        readyRetryJob = scope.launch {
            while (currentSession != null && !peerReady) {
                delay(450)
                // Same recheck for the 450 ms ready loop, which ends when peerReady is set or the
                // session is gone.
                if (peerReady) break
                sendReadyIfNeeded()
            }
        }
    }

    companion object
}
