/*
 * Seals an AnonBufferedEnvelope as JSON under AES-GCM and opens such blobs again, with the key
 * derived by HKDF-SHA256 from a secret string. Both directions rederive the same 32-byte key
 * through bufferKey, so encrypt and decrypt must get the same secret. The byte layout is a random
 * 12-byte IV followed by the ciphertext and its 128-bit tag.
 */
package com.melrarix.app.core.whisper

import com.google.gson.Gson
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

object AnonBufferedCrypto {
    private val gson = Gson()
    private val secureRandom = SecureRandom()

    fun encrypt(secret: String, payload: AnonBufferedEnvelope): ByteArray {
        val plain = gson.toJson(payload).toByteArray(Charsets.UTF_8)
        // A fresh random IV on every call keeps one key from reusing a nonce.
        val iv = ByteArray(12).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(bufferKey(secret), "AES"),
            GCMParameterSpec(128, iv),
        )
        // The output is 12 + JSON bytes + 16 long, so 40 JSON bytes give 68.
        return iv + cipher.doFinal(plain)
    }

    fun decrypt(secret: String, bytes: ByteArray): AnonBufferedEnvelope? {
        // Twelve bytes or fewer leave no room for ciphertext and yield null.
        if (bytes.size <= 12) return null
        val iv = bytes.copyOfRange(0, 12)
        val payload = bytes.copyOfRange(12, bytes.size)
        // A wrong secret, altered bytes or bad JSON make doFinal or Gson throw, and that becomes
        // null.
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(bufferKey(secret), "AES"),
                GCMParameterSpec(128, iv),
            )
            val plain = cipher.doFinal(payload)
            gson.fromJson(String(plain, Charsets.UTF_8), AnonBufferedEnvelope::class.java)
        }.getOrNull()
    }

    private fun bufferKey(secret: String): ByteArray {
        // HKDF-SHA256 over the hex-decoded secret (or its UTF-8 bytes),
        // with "melrarix.anon.buffer" as salt and empty info.
        val ikm = decodeHex(secret) ?: secret.toByteArray(Charsets.UTF_8)
        val generator = HKDFBytesGenerator(SHA256Digest())
        generator.init(
            HKDFParameters(
                ikm,
                "melrarix.anon.buffer".toByteArray(Charsets.UTF_8),
                byteArrayOf(),
            ),
        )
        return ByteArray(32).also { generator.generateBytes(it, 0, it.size) }
    }

    /**
     * An odd length or a non-hex pair returns null, so bufferKey falls back to UTF-8 bytes; only
     * this hex path trims whitespace.
     */
    internal fun decodeHex(raw: String): ByteArray? {
        val s = raw.trim()
        if (s.length % 2 != 0) return null
        return runCatching {
            ByteArray(s.length / 2) { index ->
                s.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }.getOrNull()
    }
}
