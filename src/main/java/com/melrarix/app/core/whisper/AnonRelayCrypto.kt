package com.melrarix.app.core.whisper

import com.google.gson.Gson

/**
 * Seals anon relay payloads (message stubs, presence pings) as JSON under a key derived from the
 * room secret, so the relay server forwards them without reading them.
 */
object AnonRelayCrypto {
    private val gson = Gson()

    fun encode(roomSecret: String, value: Any): String? = runCatching {
        WhisperSignalCrypto.seal(relayKey(roomSecret), gson.toJson(value).toByteArray(Charsets.UTF_8))
    }.getOrNull()

    /**
     * Null when the payload was sealed under another secret, was altered, or is not JSON of type.
     */
    fun <T> decode(roomSecret: String, payload: String, type: Class<T>): T? = runCatching {
        WhisperSignalCrypto.open(relayKey(roomSecret), payload)?.let { gson.fromJson(it.toString(Charsets.UTF_8), type) }
    }.getOrNull()

    private fun relayKey(roomSecret: String): ByteArray = WhisperSignalCrypto.roomKey(roomSecret, "melrarix.anon.relay")
}
