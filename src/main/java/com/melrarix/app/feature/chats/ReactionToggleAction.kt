/*
 * Binds one message to the reaction callback, so callers pass only the emoji string.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

internal class ReactionToggleAction(
    private val onToggleReaction: (ChatMessageDto, String) -> Unit,
    private val message: ChatMessageDto
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        onToggleReaction(message, emoji)
    }
}
