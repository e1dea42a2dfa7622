/*
 * Holds one whisper room's identity, credentials, peer and profile details, consent and
 * content-protection flags, and list-display state, and resolves which transport profile the room
 * uses.
 */
package com.melrarix.app.core.whisper

import com.melrarix.app.core.model.AnonRoomDeliveryMode

/**
 * createdAt and updatedAt default to the clock at construction, so copy() keeps the old timestamps
 * unless new ones are passed.
 */
data class WhisperRoomSummary(
    val id: String,
    val secret: String,
    val authToken: String,
    val peerName: String? = null,
    val peerAvatarUrl: String? = null,
    val alias: String? = null,
    val mySenderTag: String? = null,
    val myConsent: Boolean = false,
    val peerConsent: Boolean = false,
    val isUltra: Boolean = true,
    val deliveryMode: AnonRoomDeliveryMode = AnonRoomDeliveryMode.BUFFERED,
    val whisperTransportProfile: WhisperTransportProfile? = null,
    val whisperBootstrapMode: String? = "remote",
    val profileUsername: String? = null,
    val profileAvatarUrl: String? = null,
    val contentProtectionEnabled: Boolean = false,
    val peerContentProtectionEnabled: Boolean = false,
    val lastMessageContent: String? = null,
    val unreadCount: Int = 0,
    val pinnedAt: Long? = null,
    val active: Boolean? = null,
    val isProtected: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    // Falls back to a profile derived from the delivery mode when none is set explicitly.
    fun getEffectiveTransportProfile(): WhisperTransportProfile {
        // An explicitly stored profile always wins, even when it disagrees with deliveryMode.
        return whisperTransportProfile ?: when (deliveryMode) {
            // For example, a room built with the default BUFFERED mode and no stored profile
            // resolves to BUFFER_72H.
            AnonRoomDeliveryMode.BUFFERED -> WhisperTransportProfile.BUFFER_72H
            AnonRoomDeliveryMode.ONLINE_ONLY -> WhisperTransportProfile.RELAY_SERVER
        }
    }
}
