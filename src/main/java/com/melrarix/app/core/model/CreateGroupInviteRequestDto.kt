/*
 * Holds an optional username and handshake code, each defaulting to null.
 */
package com.melrarix.app.core.model

data class CreateGroupInviteRequestDto(
    val username: String? = null,
    val handshakeCode: String? = null
)
