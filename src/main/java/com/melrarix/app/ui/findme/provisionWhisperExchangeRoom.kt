package com.melrarix.app.ui.findme

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.AnonRoomDeliveryMode
import com.melrarix.app.core.model.CreateUltraAnonRoomRequest
import com.melrarix.app.core.whisper.AnonRoomAuthToken
import com.melrarix.app.core.whisper.WhisperIds
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.whisper.WhisperTransportProfile

/**
 * Opens the paired room on the server (whichever side comes first names it) and stores it locally
 * as a protected whisper room, so it shows in the Whisper tab. A server failure propagates: the
 * caller keeps the pairing open to retry.
 */
internal suspend fun provisionWhisperExchangeRoom(
    container: AppContainer,
    roomId: String,
    secret: String,
    mode: WhisperCreateMode,
) {
    val authToken = AnonRoomAuthToken.derive(roomId, secret)
    container.api.createUltraAnonRoom(CreateUltraAnonRoomRequest(roomId = roomId, authToken = authToken, deliveryMode = mode.deliveryMode))
    container.whisperRoomStore.saveOrUpdate(
        WhisperRoomSummary(
            id = roomId,
            secret = secret,
            authToken = authToken,
            mySenderTag = WhisperIds.randomSenderTag(),
            deliveryMode = mode.deliveryMode,
            whisperTransportProfile = if (mode.deliveryMode == AnonRoomDeliveryMode.BUFFERED) WhisperTransportProfile.BUFFER_72H else WhisperTransportProfile.RELAY_SERVER,
            isProtected = true,
        )
    )
}
