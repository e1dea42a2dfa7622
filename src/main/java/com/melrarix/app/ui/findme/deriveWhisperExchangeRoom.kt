package com.melrarix.app.ui.findme

import java.security.MessageDigest
import java.util.UUID

/**
 * Both sides of a QR pairing hold the same two seeds, so hashing them in sorted order gives both
 * the same room: the id from the first 16 bytes of SHA-256("room"|a|b), the secret (hex) from
 * SHA-256("secret"|a|b). Equal or blank seeds (a device scanning itself) give no room.
 */
internal fun deriveWhisperExchangeRoom(localSeed: String, peerSeed: String): Pair<String, String>? {
    if (localSeed.isBlank() || peerSeed.isBlank() || localSeed == peerSeed) return null
    val (a, b) = listOf(localSeed, peerSeed).sorted()
    fun sha(label: String) = MessageDigest.getInstance("SHA-256").digest("$label|$a|$b".toByteArray())
    val idBytes = sha("room")
    val bits = java.nio.ByteBuffer.wrap(idBytes, 0, 16)
    val roomId = UUID(bits.long, bits.long).toString().lowercase()
    return roomId to sha("secret").joinToString("") { "%02x".format(it) }
}
