package com.melrarix.app.ui.findme

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.AnonRoomDeliveryMode
import com.melrarix.app.core.model.CreatePhoneContactRequest
import com.melrarix.app.core.model.PhoneChatMode
import com.melrarix.app.core.whisper.TokenE2EInvitePayload

/**
 * A protected (E2E) chat with the owner of [code]: a fresh room id and secret travel to them as an
 * invite sealed to their bootstrap key (asked from the server by the code when [peerBootstrapPublicKey]
 * is not known), inside an E2E contact request that their app accepts and opens the room from; this
 * side stores the same room as a protected whisper room. Failures propagate to the caller.
 */
internal suspend fun createProtectedTokenChat(
    container: AppContainer,
    currentUserId: Int,
    code: String,
    peerBootstrapPublicKey: String?,
    deliveryMode: AnonRoomDeliveryMode,
    onNotice: (String) -> Unit,
) {
    // Published first, so the peer's app can seal an invite back to this user.
    container.remoteWhisperBootstrapManager.ensureBootstrapKeyPublished(currentUserId)
    val peerKey = peerBootstrapPublicKey
        ?: container.api.createPhoneContactRequest(CreatePhoneContactRequest(handshakeCode = code, chatMode = PhoneChatMode.E2E.name)).peerBootstrapPublicKey
        ?: error("token.e2e.peer_key_missing")
    val crypto = container.tokenE2EInviteCrypto
    val payload = TokenE2EInvitePayload(rid = crypto.randomRoomId(), secret = crypto.randomRoomSecret(), mode = deliveryMode.name)
    container.api.createPhoneContactRequest(
        CreatePhoneContactRequest(handshakeCode = code, chatMode = PhoneChatMode.E2E.name, e2eInviteToken = crypto.encrypt(payload, peerKey)),
    )
    provisionWhisperExchangeRoom(container, payload.rid, payload.secret, WhisperCreateMode.entries.first { it.deliveryMode == deliveryMode })
    onNotice(FindMeL10n.e2eChatCreated())
}
