/*
 * Seals an invite payload for one peer and opens invites sent to a local user, using X25519 key
 * agreement, HKDF-SHA256 and ChaCha20-Poly1305. Each user id has a long-lived private key in
 * private shared preferences, created the first time it is asked for. A receiver shares
 * ensureBootstrapPublicKey's result, and a sender passes it to encrypt. encrypt makes a one-time
 * key pair, derives a key salted by the room id, seals the JSON payload and returns a base64url
 * JSON envelope carrying the one-time public key. decrypt rebuilds the same key from the stored
 * private key.
 */
package com.melrarix.app.core.whisper

import android.content.Context
import com.google.gson.Gson
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

class TokenE2EInviteCrypto(
  private val context: Context
) {
  private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  private val gson = Gson()
  private val secureRandom = SecureRandom()

  /**
   * Returns the raw 32-byte public key as padded standard Base64.
   */
  fun ensureBootstrapPublicKey(userId: Int): String {
    val privateKey = ensureBootstrapPrivateKey(userId)
    return privateKey.generatePublicKey().encoded.toBase64()
  }

  fun ensureBootstrapPrivateKeyBytes(userId: Int): ByteArray {
    return ensureBootstrapPrivateKey(userId).encoded
  }

  fun encrypt(
    payload: TokenE2EInvitePayload,
    peerPublicKeyBase64: String
  ): String {
    // A new ephemeral key per call gives every token its own derived key; only its public half
    // leaves this method.
    val localPrivateKey = X25519PrivateKeyParameters(secureRandom)
    val plaintext = gson.toJson(payload).toByteArray(StandardCharsets.UTF_8)
    val symmetricKey = symmetricKey(
      localPrivateKey = localPrivateKey,
      peerPublicKeyBase64 = peerPublicKeyBase64,
      roomId = payload.rid
    )
    // ChaCha20-Poly1305 takes a 12-byte nonce, sent alongside the ciphertext.
    val nonce = ByteArray(12)
    secureRandom.nextBytes(nonce)
    val cipher = ChaCha20Poly1305()
    // 128 is the tag length in bits, so the ciphertext is the plaintext length plus 16 bytes.
    cipher.init(true, AEADParameters(KeyParameter(symmetricKey), 128, nonce))
    val ciphertext = ByteArray(cipher.getOutputSize(plaintext.size))
    val offset = cipher.processBytes(plaintext, 0, plaintext.size, ciphertext, 0)
    cipher.doFinal(ciphertext, offset)

    val envelope = TokenE2ESecureEnvelope(
      v = 1,
      alg = "x25519-chacha20poly1305",
      rid = payload.rid,
      senderPub = localPrivateKey.generatePublicKey().encoded.toBase64(),
      nonce = nonce.toBase64Url(),
      ct = ciphertext.toBase64Url(),
      ts = System.currentTimeMillis() / 1000
    )
    // Unpadded base64url keeps the token free of '+', '/' and '='.
    return gson.toJson(envelope).toByteArray(StandardCharsets.UTF_8).toBase64Url()
  }

  fun decrypt(
    token: String,
    userId: Int
  ): TokenE2EInvitePayload {
    // A token that is not valid base64url fails here, before any JSON parsing.
    val rawEnvelope = token.decodeBase64Url() ?: throw IllegalStateException("token.e2e.bad_envelope")
    val envelope = gson.fromJson(rawEnvelope.toString(StandardCharsets.UTF_8), TokenE2ESecureEnvelope::class.java)
    // Version, algorithm label and room id are checked before any key work.
    if (envelope.v != 1 || envelope.alg != "x25519-chacha20poly1305" || envelope.rid.isBlank()) {
      throw IllegalArgumentException("token.e2e.bad_envelope")
    }
    // If nothing valid is stored for userId, a fresh key is created and saved here.
    val localPrivateKey = ensureBootstrapPrivateKey(userId)
    val nonce = envelope.nonce.decodeBase64Url() ?: throw IllegalStateException("token.e2e.bad_nonce")
    val ciphertext = envelope.ct.decodeBase64Url() ?: throw IllegalStateException("token.e2e.bad_ciphertext")
    val keyBytes = symmetricKey(
      localPrivateKey = localPrivateKey,
      peerPublicKeyBase64 = envelope.senderPub,
      roomId = envelope.rid
    )
    val cipher = ChaCha20Poly1305()
    cipher.init(false, AEADParameters(KeyParameter(keyBytes), 128, nonce))
    val buffer = ByteArray(cipher.getOutputSize(ciphertext.size))
    val offset = cipher.processBytes(ciphertext, 0, ciphertext.size, buffer, 0)
    // doFinal checks the tag and throws on a wrong key or altered bytes; its count trims the
    // buffer to the bytes written.
    val plaintext = buffer.copyOf(offset + cipher.doFinal(buffer, offset))

    val payload = gson.fromJson(plaintext.toString(StandardCharsets.UTF_8), TokenE2EInvitePayload::class.java)
    // Even an authenticated payload needs version 1, a room id and a secret.
    if (payload.v != 1 || payload.rid.isBlank() || payload.secret.isBlank()) {
      throw IllegalArgumentException("token.e2e.bad_payload")
    }
    return payload
  }

  /**
   * 32 random bytes become 64 lowercase hex characters.
   */
  fun randomRoomSecret(): String =
    ByteArray(32).also(secureRandom::nextBytes).joinToString(separator = "") { "%02x".format(it) }

  fun randomRoomId(): String = UUID.randomUUID().toString().lowercase(Locale.ROOT)

  private fun ensureBootstrapPrivateKey(userId: Int): X25519PrivateKeyParameters {
    // A stored key that fails to decode or has the wrong length is replaced by a fresh one.
    val existing = prefs.getString(KEY_BOOTSTRAP_PREFIX + userId, null)
      ?.let { runCatching { it.decodeBase64() }.getOrNull() }
      ?.takeIf { it.size == 32 }
    // A new key is generated only when no valid 32-byte key is stored.
    val privateKey = existing ?: run {
      X25519PrivateKeyParameters(secureRandom).encoded
    }
    // apply() persists asynchronously; the in-memory key is returned either way.
    if (existing == null) {
      prefs.edit().putString(KEY_BOOTSTRAP_PREFIX + userId, privateKey.toBase64()).apply()
    }
    return X25519PrivateKeyParameters(privateKey, 0)
  }

  private fun symmetricKey(
    localPrivateKey: X25519PrivateKeyParameters,
    peerPublicKeyBase64: String,
    roomId: String
  ): ByteArray {
    val peerPublicKey = peerPublicKeyBase64.decodeBase64()
    // Malformed Base64 already throws in decodeBase64; this rejects decodable keys of the wrong
    // length.
    require(peerPublicKey.size == 32) { "token.e2e.bad_peer_key" }

    val sharedSecret = ByteArray(32)
    val agreement = X25519Agreement()
    agreement.init(localPrivateKey)
    agreement.calculateAgreement(X25519PublicKeyParameters(peerPublicKey, 0), sharedSecret, 0)

    // The normalized room id is the HKDF salt, so both sides derive the same key.
    val normalizedRoomId = runCatching {
      // UUIDs are re-formatted, so "1-2-3-4-5" becomes "00000001-0002-0003-0004-000000000005";
      // anything else is only lowercased.
      UUID.fromString(roomId).toString().lowercase(Locale.ROOT)
    }.getOrElse { roomId.lowercase(Locale.ROOT) }
    val hkdf = HKDFBytesGenerator(SHA256Digest())
    hkdf.init(
      HKDFParameters(
        sharedSecret,
        normalizedRoomId.toByteArray(StandardCharsets.UTF_8),
        "melrarix.phone.handshake.e2e.v1".toByteArray(StandardCharsets.UTF_8)
      )
    )
    // 32 bytes matches the ChaCha20 key size.
    return ByteArray(32).also { output ->
      hkdf.generateBytes(output, 0, output.size)
    }
  }

  private fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)

  private fun String.decodeBase64(): ByteArray = Base64.getDecoder().decode(this)

  private fun ByteArray.toBase64Url(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

  /**
   * Returns null on bad input so callers can throw their own error codes.
   */
  private fun String.decodeBase64Url(): ByteArray? = runCatching {
    Base64.getUrlDecoder().decode(this)
  }.getOrNull()

  companion object {
    private const val PREFS_NAME = "melrarix_android_whisper_bootstrap"
    private const val KEY_BOOTSTRAP_PREFIX = "whisper.remote.bootstrap."
  }
}
