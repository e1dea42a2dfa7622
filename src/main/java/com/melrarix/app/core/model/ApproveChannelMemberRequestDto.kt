/*
 * Request body naming the user to approve, by integer id.
 */
package com.melrarix.app.core.model

data class ApproveChannelMemberRequestDto(
    val userId: Int,
)
