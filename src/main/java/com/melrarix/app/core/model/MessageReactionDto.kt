/*
 * Carries one emoji's count on a message; me and the single-user fields default to null.
 */
package com.melrarix.app.core.model

data class MessageReactionDto(
    val emoji: String,
    val count: Int,
    val me: Boolean? = null,
    val singleUserId: Int? = null,
    val singleUserAvatar: String? = null,
)
