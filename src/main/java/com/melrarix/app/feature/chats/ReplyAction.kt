/*
 * Binds one message to the reply callback for use as a no-argument handler.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

internal class ReplyAction(
    private val onReply: (ChatMessageDto) -> Unit,
    private val message: ChatMessageDto
) : () -> Unit {
    override fun invoke() {
        onReply(message)
    }
}
