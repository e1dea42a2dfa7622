/*
 * Join request body whose invite code is optional and defaults to null.
 */
package com.melrarix.app.core.model

data class JoinChannelRequestDto(
    val inviteCode: String? = null,
)
