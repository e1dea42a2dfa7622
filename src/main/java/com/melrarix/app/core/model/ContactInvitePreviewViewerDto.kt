/*
 * Viewer's relation to an invite; the three flags default to false, and existingChatId defaults to
 * null.
 */
package com.melrarix.app.core.model

data class ContactInvitePreviewViewerDto(
    val isOwner: Boolean = false,
    val existingChatId: Int? = null,
    val alreadyConnected: Boolean = false,
    val isBlocked: Boolean = false
)
