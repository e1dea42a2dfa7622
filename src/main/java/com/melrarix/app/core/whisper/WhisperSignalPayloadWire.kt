/*
 * Holds one signal payload as a flat record of optional text, key, media-part, session, message,
 * crypto-version, call and padding fields, any of which may be absent.
 */
package com.melrarix.app.core.whisper

/**
 * Every property defaults to null, so a payload can name only the fields it needs; as a data
 * class, its equality, hashing, copy and toString cover every field.
 */
internal data class WhisperSignalPayloadWire(
    val kind: String? = null,
    val text: String? = null,
    val publicKey: String? = null,
    val identityKey: String? = null,
    val identitySig: String? = null,
    val mediaId: String? = null,
    val mediaIndex: Int? = null,
    val mediaTotal: Int? = null,
    val mediaKind: String? = null,
    val mediaData: String? = null,
    val reason: String? = null,
    val senderTag: String? = null,
    val sessionId: String? = null,
    val messageId: String? = null,
    val signalPreKeyBundle: String? = null,
    val messageCryptoVersion: Int? = null,
    val messageCryptoVersions: List<Int>? = null,
    val callId: String? = null,
    val callEpoch: Int? = null,
    val callCryptoMode: String? = null,
    val callTransport: String? = null,
    val callPcmBundle: Int? = null,
    val callPcmMode: String? = null,
    val callVoiceQuality: String? = null,
    val callRelayPool: String? = null,
    val callRoute: String? = null,
    val torBootstrap: String? = null,
    val pad: String? = null,
    val ktRoot: String? = null,
    val ktSize: Int? = null,
)
