/*
 * Inviter details for an invite preview; every field is nullable and defaults to null.
 */
package com.melrarix.app.core.model

data class ContactInvitePreviewInviterDto(
    val id: Int? = null,
    val publicId: String? = null,
    val name: String? = null,
    val username: String? = null,
    val avatar: String? = null
)
