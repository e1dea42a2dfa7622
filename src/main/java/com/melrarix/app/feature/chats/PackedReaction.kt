/*
 * Pairs a message reaction with a width in pixels, stored as a Float.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.MessageReactionDto

data class PackedReaction(
    val reaction: MessageReactionDto,
    val widthPx: Float,
)
