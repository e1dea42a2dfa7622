/*
 * Invite details in a preview: id is required, while token, code, label, URL, timestamps and the
 * targeted flag are nullable.
 */
package com.melrarix.app.core.model

data class InvitePreviewInviteDto(
    val id: Int,
    val token: String? = null,
    val code: String? = null,
    val label: String? = null,
    val url: String? = null,
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val targeted: Boolean? = null
)
