/*
 * Checks WhisperSignalCrypto's parts. These are sealing and opening a WhisperSignalPayload under a
 * key derived from the room secret, and rejecting a changed ciphertext. They also cover signing
 * and verifying a hello against the per-user identity key stored through the Robolectric context,
 * and deriving the SAS display and session id. Users 1 and 2 each get their own identity key from
 * loadOrCreateIdentityPrivateKey.
 */
package com.melrarix.app.core.whisper

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signal channel of whisper rooms and calls: two peers holding one room secret. */
@RunWith(RobolectricTestRunner::class)
class WhisperSignalCryptoTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val secret = "9f".repeat(32)
    /**
     * A fixed 32-byte ratchet value, so both sides of each check sign and derive over identical
     * bytes.
     */
    private val ratchet = ByteArray(32) { it.toByte() }

    @Test
    fun payloadSealedByOnePeerOpensForTheOther() {
        val hello = WhisperSignalPayload(kind = "hello", senderTag = "a1", messageId = WhisperSignalCrypto.newMessageId())
        // deriveSignalKey is called once for each side, and the equal results are what let the
        // other peer open the payload.
        val sealed = WhisperSignalCrypto.encryptPayload(hello, WhisperSignalCrypto.deriveSignalKey(secret))!!
        assertEquals(hello, WhisperSignalCrypto.decryptPayload(sealed, WhisperSignalCrypto.deriveSignalKey(secret)))
    }

    @Test
    fun tamperedPayloadIsRefused() {
        val key = WhisperSignalCrypto.deriveSignalKey(secret)
        // The sealed payload is Base64 text, so it is decoded to bytes to change one, then
        // re-encoded for decryptPayload.
        val bytes = Base64.getDecoder().decode(WhisperSignalCrypto.encryptPayload(WhisperSignalPayload(kind = "ready"), key))
        // Flips one bit in the byte 20 from the end, inside the sealed data.
        bytes[bytes.size - 20] = (bytes[bytes.size - 20].toInt() xor 1).toByte()
        assertNull(WhisperSignalCrypto.decryptPayload(Base64.getEncoder().encodeToString(bytes), key))
    }

    @Test
    fun helloSignatureVerifiesToTheSignersIdentity() {
        val (identity, signature) = WhisperSignalCrypto.signHello(context, 1, ratchet, "room")!!
        val verified = WhisperSignalCrypto.verifyHello(ratchet, "room", identity, signature)
        // verifyHello returns the signer's public key bytes, which must equal the encoded public
        // key of user 1's identity.
        assertArrayEquals(WhisperSignalCrypto.loadOrCreateIdentityPrivateKey(context, 1).generatePublicKey().encoded, verified)
    }

    @Test
    fun helloSignedByAnotherIdentityIsRefused() {
        val (victimIdentity, _) = WhisperSignalCrypto.signHello(context, 1, ratchet, "room")!!
        val (_, forgedSignature) = WhisperSignalCrypto.signHello(context, 2, ratchet, "room")!!
        // Identity 1's key paired with identity 2's signature over the same ratchet and room gives
        // null.
        assertNull(WhisperSignalCrypto.verifyHello(ratchet, "room", victimIdentity, forgedSignature))
    }

    @Test
    fun sasAndSessionIdAreEqualOnBothSides() {
        val alice = WhisperSignalCrypto.loadOrCreateIdentityPrivateKey(context, 1).generatePublicKey().encoded
        val bob = WhisperSignalCrypto.loadOrCreateIdentityPrivateKey(context, 2).generatePublicKey().encoded
        // Arguments are swapped on one side, and equal results show that the order of the two
        // inputs does not change the output.
        assertEquals(WhisperSignalCrypto.computeSasDisplay(alice, bob, "room"), WhisperSignalCrypto.computeSasDisplay(bob, alice, "room"))
        assertEquals(WhisperSignalCrypto.deriveSessionId(alice, ratchet), WhisperSignalCrypto.deriveSessionId(ratchet, alice))
    }
}
