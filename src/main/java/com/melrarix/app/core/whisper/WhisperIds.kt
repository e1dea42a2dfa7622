/*
 * Turns strings into repeatable positive integer IDs by SHA-256 hashing, and makes random hex
 * sender tags.
 */
package com.melrarix.app.core.whisper

import java.security.MessageDigest
import kotlin.random.Random

object WhisperIds {
    /**
     * Result lies in 1 to Int.MAX_VALUE - 1, since a zero remainder becomes 1.
     */
    fun stableId(seed: String): Int {
        val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        var value = 0L
        for (index in 0 until 8) {
            // Packs the first eight digest bytes big-endian into a Long; the 0xFF mask stops
            // negative bytes from sign-extending.
            value = (value shl 8) or (digest[index].toLong() and 0xFF)
        }
        // Drop the sign bit so negative hashes do not all collapse to 1
        return ((value and Long.MAX_VALUE) % Int.MAX_VALUE).toInt().coerceAtLeast(1)
    }

    fun groupId(roomId: String): Int = stableId(roomId)

    /**
     * Eight random bytes give 16 lowercase hex characters.
     */
    fun randomSenderTag(): String =
        Random.nextBytes(8).joinToString(separator = "") { byte -> "%02x".format(byte) }
}
