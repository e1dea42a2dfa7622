package com.melrarix.app.core.whisper

import android.content.Context
import com.google.gson.Gson
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Crypto of the whisper signal channel: counter-less payloads (hello, ready, call signals) sealed
 * with a key every holder of the room secret derives, Ed25519 identity keys that sign each hello's
 * ratchet key, and the session id and SAS code both peers compute alike.
 */
object WhisperSignalCrypto {
    private val gson = Gson()
    private val secureRandom = SecureRandom()

    fun deriveSignalKey(roomSecret: String): ByteArray = roomKey(roomSecret, "melrarix.whisper.signal")

    fun newMessageId(): String = UUID.randomUUID().toString()

    fun encryptPayload(payload: WhisperSignalPayload, key: ByteArray): String? =
        runCatching { seal(key, gson.toJson(payload).toByteArray(Charsets.UTF_8)) }.getOrNull()

    /**
     * Null for a wrong key, altered bytes, or JSON without kind.
     */
    fun decryptPayload(payload: String, key: ByteArray): WhisperSignalPayload? {
        val json = open(key, payload)?.toString(Charsets.UTF_8) ?: return null
        return runCatching {
            // Read first in the all-nullable wire shape, since Gson would leave a missing kind null.
            gson.fromJson(json, WhisperSignalPayloadWire::class.java).kind ?: return null
            gson.fromJson(json, WhisperSignalPayload::class.java)
        }.getOrNull()
    }

    /**
     * Signs the ratchet key for this room with the user's identity key; returns the identity
     * public key and the signature, both Base64.
     */
    fun signHello(
        context: Context,
        userId: Int,
        ratchetPublicKey: ByteArray,
        roomId: String,
    ): Pair<String, String>? = runCatching {
        val identity = loadOrCreateIdentityPrivateKey(context, userId)
        val message = helloMessage(ratchetPublicKey, roomId)
        val signer = Ed25519Signer()
        signer.init(true, identity)
        signer.update(message, 0, message.size)
        val encoder = Base64.getEncoder()
        encoder.encodeToString(identity.generatePublicKey().encoded) to encoder.encodeToString(signer.generateSignature())
    }.getOrNull()

    /**
     * The peer's identity public key if its signature covers this ratchet key and room, else null.
     */
    fun verifyHello(
        peerRatchetPublicKey: ByteArray,
        roomId: String,
        identityKey: String,
        signature: String,
    ): ByteArray? = runCatching {
        val identityBytes = Base64.getDecoder().decode(identityKey)
        val message = helloMessage(peerRatchetPublicKey, roomId)
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(identityBytes))
        verifier.update(message, 0, message.size)
        identityBytes.takeIf { verifier.verifySignature(Base64.getDecoder().decode(signature)) }
    }.getOrNull()

    /**
     * Both peers get the same id, whichever of the two ratchet keys is their own.
     */
    fun deriveSessionId(localRatchetPublicKey: ByteArray, peerRatchetPublicKey: ByteArray): String {
        val digest = sha256(ordered(localRatchetPublicKey, peerRatchetPublicKey))
        val buffer = ByteBuffer.wrap(digest)
        return UUID(buffer.long, buffer.long).toString()
    }

    /**
     * The user's Ed25519 identity key, created once and kept in private preferences.
     */
    fun loadOrCreateIdentityPrivateKey(context: Context, userId: Int): Ed25519PrivateKeyParameters {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_IDENTITY_PREFIX + userId, null)
            ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            ?.takeIf { it.size == Ed25519PrivateKeyParameters.KEY_SIZE }
        if (stored != null) return Ed25519PrivateKeyParameters(stored)
        val created = Ed25519PrivateKeyParameters(secureRandom)
        prefs.edit().putString(KEY_IDENTITY_PREFIX + userId, Base64.getEncoder().encodeToString(created.encoded)).apply()
        return created
    }

    /**
     * Six digits from both identity keys and the room id, the same on both devices, e.g. "042 917".
     */
    fun computeSasDisplay(pubA: ByteArray, pubB: ByteArray, roomId: String): String {
        val digest = sha256(roomId.toByteArray(Charsets.UTF_8) + ordered(pubA, pubB))
        val value = (ByteBuffer.wrap(digest).int.toLong() and 0xFFFFFFFFL) % 1_000_000L
        return "%06d".format(value).chunked(3).joinToString(" ")
    }

    /**
     * HKDF-SHA256 of the room secret (hex-decoded, else its UTF-8 bytes) under the given salt.
     */
    internal fun roomKey(roomSecret: String, salt: String): ByteArray =
        hkdf(
            AnonBufferedCrypto.decodeHex(roomSecret) ?: roomSecret.toByteArray(Charsets.UTF_8),
            salt.toByteArray(Charsets.UTF_8),
            byteArrayOf(),
        )

    internal fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val generator = HKDFBytesGenerator(SHA256Digest())
        generator.init(HKDFParameters(ikm, salt, info))
        return ByteArray(32).also { generator.generateBytes(it, 0, it.size) }
    }

    /**
     * ChaCha20-Poly1305 with a fresh 12-byte nonce; Base64 of nonce followed by ciphertext and tag.
     */
    internal fun seal(key: ByteArray, plaintext: ByteArray): String {
        val nonce = ByteArray(12).also(secureRandom::nextBytes)
        val cipher = ChaCha20Poly1305()
        cipher.init(true, AEADParameters(KeyParameter(key), 128, nonce))
        val out = ByteArray(cipher.getOutputSize(plaintext.size))
        val offset = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
        cipher.doFinal(out, offset)
        return Base64.getEncoder().encodeToString(nonce + out)
    }

    /**
     * Null for bad Base64, a wrong key or altered bytes.
     */
    internal fun open(key: ByteArray, sealed: String): ByteArray? = runCatching {
        val bytes = Base64.getDecoder().decode(sealed)
        val cipher = ChaCha20Poly1305()
        cipher.init(false, AEADParameters(KeyParameter(key), 128, bytes.copyOfRange(0, 12)))
        val out = ByteArray(cipher.getOutputSize(bytes.size - 12))
        val offset = cipher.processBytes(bytes, 12, bytes.size - 12, out, 0)
        out.copyOf(offset + cipher.doFinal(out, offset))
    }.getOrNull()

    private fun helloMessage(ratchetPublicKey: ByteArray, roomId: String): ByteArray =
        "melrarix.whisper.hello:$roomId:".toByteArray(Charsets.UTF_8) + ratchetPublicKey

    // A fixed order of the two keys, so each side hashes the same bytes.
    private fun ordered(a: ByteArray, b: ByteArray): ByteArray =
        if (a.toHex() <= b.toHex()) a + b else b + a

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    private const val PREFS_NAME = "melrarix_android_whisper_identity"
    private const val KEY_IDENTITY_PREFIX = "whisper.identity."
}
