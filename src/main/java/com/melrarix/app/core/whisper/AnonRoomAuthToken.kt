package com.melrarix.app.core.whisper

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The token a room is created and addressed with on the server: HMAC-SHA256 of the room id under
 * the room secret (hex-decoded, else UTF-8), as lowercase hex, so the secret itself never leaves
 * the device.
 */
object AnonRoomAuthToken {
    fun derive(roomId: String, roomSecret: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        val key = AnonBufferedCrypto.decodeHex(roomSecret) ?: roomSecret.toByteArray(Charsets.UTF_8)
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(roomId.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
