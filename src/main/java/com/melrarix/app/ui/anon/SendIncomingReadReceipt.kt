/*
 * Sends a read receipt for the given message ids as a system payload, follows it with a relay stub
 * carrying that payload id, and records the ids as acknowledged on success.
 */
package com.melrarix.app.ui.anon

import com.melrarix.app.core.whisper.AnonPayloadDto
import com.melrarix.app.core.whisper.WhisperRoomSummary

internal suspend fun sendIncomingReadReceipt(
    currentRoom: WhisperRoomSummary,
    ids: List<Int>,
    model: AnonConversationViewModel,
) {
    // A room without a sender tag sends nothing and leaves the in-flight set as it was.
    val mySenderTag = currentRoom.mySenderTag ?: return
    runCatching {
        val payloadId = model.transport.sendSystemPayload(
            room = currentRoom,
            senderTag = mySenderTag,
            payload = AnonPayloadDto(type = "read", ids = ids),
        )
        model.sendBufferedRelayStub(currentRoom, payloadId)
    }.onSuccess {
        model.ackedMessageIds += ids
    }.onFailure {
        model.ackInFlightMessageIds -= ids.toSet()
    }
    // Whether sending succeeded or failed, these ids are no longer marked in flight once this
    // returns.
    model.ackInFlightMessageIds -= ids.toSet()
}
