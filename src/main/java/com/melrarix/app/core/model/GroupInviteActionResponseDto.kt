/*
 * Reply to a group invite action; each field defaults to null.
 */
package com.melrarix.app.core.model

data class GroupInviteActionResponseDto(
    val ok: Boolean? = null,
    val groupId: Int? = null,
    val state: String? = null
)
