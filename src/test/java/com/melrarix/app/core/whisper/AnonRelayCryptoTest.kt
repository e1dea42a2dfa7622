/*
 * Round-trips an AnonChatMessageDto through AnonRelayCrypto.encode and decode under one room
 * secret. It also checks that decoding with a different secret gives null rather than a wrong
 * object.
 */
package com.melrarix.app.core.whisper

import com.melrarix.app.core.model.AnonChatMessageDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Relay stubs of anon room messages: readable with the room secret only. */
class AnonRelayCryptoTest {
    private val stub = AnonChatMessageDto(7, "room", "a1", "TEXT", storageKey = "k", createdAt = "2026-01-01T00:00:00Z")

    @Test
    fun stubEncodedWithTheRoomSecretDecodesWithIt() {
        val payload = AnonRelayCrypto.encode("ab".repeat(32), stub)!!
        assertEquals(stub, AnonRelayCrypto.decode("ab".repeat(32), payload, AnonChatMessageDto::class.java))
    }

    @Test
    fun stubIsRefusedUnderAnotherSecret() {
        val payload = AnonRelayCrypto.encode("ab".repeat(32), stub)!!
        // A wrong secret makes decode return null instead of throwing.
        assertNull(AnonRelayCrypto.decode("cd".repeat(32), payload, AnonChatMessageDto::class.java))
    }
}
