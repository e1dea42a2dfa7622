/*
 * Result of joining by invite; every field is optional and defaults to null.
 */
package com.melrarix.app.core.model

data class InviteJoinResponseDto(
    val ok: Boolean? = null,
    val groupId: Int? = null,
    val state: String? = null,
    val channelId: Int? = null,
    val discussionGroupId: Int? = null
)
