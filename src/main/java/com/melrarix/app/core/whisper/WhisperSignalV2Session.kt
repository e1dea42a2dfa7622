/*
 * Wraps a bridge built from the room id and local sender tag. Hello and peer bundles pass straight
 * through. Outgoing payloads are Gson-serialized to JSON before encryption.
 */
package com.melrarix.app.core.whisper

import com.google.gson.Gson
import com.melrarix.signalbridge.SignalV2SessionBridge
import kotlin.text.Charsets

class WhisperSignalV2Session(
    roomId: String,
    mySenderTag: String
) {
    private val gson = Gson()
    private val bridge = SignalV2SessionBridge(roomId, mySenderTag)

    fun bundlePayloadForHello(): String {
        return bridge.bundlePayloadForHello()
    }

    fun registerPeerBundle(payload: String, peerSenderTag: String): Boolean {
        return bridge.registerPeerBundle(payload, peerSenderTag)
    }

    fun encryptPayload(payload: WhisperSignalPayload): String {
        return bridge.encryptPayloadJson(gson.toJson(payload))
    }

    fun decryptPayload(wirePayload: String, senderTag: String): ByteArray? {
        // A null from the bridge stays null through the safe call, so callers get null, not an
        // empty array.
        return bridge.decryptPayloadJson(wirePayload, senderTag)?.toByteArray(Charsets.UTF_8)
    }

}
