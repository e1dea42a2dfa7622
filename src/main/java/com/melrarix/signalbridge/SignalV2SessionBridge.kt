package com.melrarix.signalbridge

import com.google.gson.Gson
import com.melrarix.app.core.whisper.WhisperSignalCrypto
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * The v2 message session of one room for one sender tag. The hello bundle carries this session's
 * X25519 public key; once a peer's bundle is registered, the shared secret is expanded by
 * HKDF-SHA256 (room id as salt) into one key per direction, and payloads are sealed with
 * ChaCha20-Poly1305 under them.
 */
class SignalV2SessionBridge(
    private val roomId: String,
    private val mySenderTag: String,
) {
    private data class Bundle(val v: Int, val publicKey: String)

    private val gson = Gson()
    private val localKey = X25519PrivateKeyParameters(SecureRandom())
    private val receiveKeys = ConcurrentHashMap<String, ByteArray>()

    // The key for the peer registered last; a room has one peer.
    @Volatile
    private var sendKey: ByteArray? = null

    fun bundlePayloadForHello(): String =
        gson.toJson(Bundle(BUNDLE_VERSION, Base64.getEncoder().encodeToString(localKey.generatePublicKey().encoded)))

    /**
     * False for a bundle that can't be read or whose key gives no agreement; a peer's newer bundle
     * replaces its keys.
     */
    fun registerPeerBundle(payload: String, peerSenderTag: String): Boolean {
        val shared = runCatching {
            val bundle = gson.fromJson(payload, Bundle::class.java)
            if (bundle.v != BUNDLE_VERSION) return false
            val peerKey = X25519PublicKeyParameters(Base64.getDecoder().decode(bundle.publicKey))
            ByteArray(32).also { out ->
                X25519Agreement().apply { init(localKey) }.calculateAgreement(peerKey, out, 0)
            }
        }.getOrNull() ?: return false
        receiveKeys[peerSenderTag] = directionKey(shared, peerSenderTag, mySenderTag)
        sendKey = directionKey(shared, mySenderTag, peerSenderTag)
        return true
    }

    /**
     * Throws while no peer bundle is registered, so a send fails instead of going out unsealed.
     */
    fun encryptPayloadJson(json: String): String {
        val key = sendKey ?: error("signal_v2_peer_not_registered")
        return WhisperSignalCrypto.seal(key, json.toByteArray(Charsets.UTF_8))
    }

    /**
     * Null for an unknown sender, a wrong key or altered bytes.
     */
    fun decryptPayloadJson(wirePayload: String, senderTag: String): String? {
        val key = receiveKeys[senderTag] ?: return null
        return WhisperSignalCrypto.open(key, wirePayload)?.toString(Charsets.UTF_8)
    }

    private fun directionKey(shared: ByteArray, fromTag: String, toTag: String): ByteArray =
        WhisperSignalCrypto.hkdf(
            shared,
            roomId.toByteArray(Charsets.UTF_8),
            "melrarix.signal.v2:$fromTag>$toTag".toByteArray(Charsets.UTF_8),
        )

    private companion object {
        const val BUNDLE_VERSION = 2
    }
}
