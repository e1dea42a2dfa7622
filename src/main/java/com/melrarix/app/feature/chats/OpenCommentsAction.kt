/*
 * Binds one message to the comments callback so it can serve as a no-argument click handler.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

internal class OpenCommentsAction(
    private val onOpenComments: (ChatMessageDto) -> Unit,
    private val message: ChatMessageDto
) : () -> Unit {
    override fun invoke() {
        onOpenComments(message)
    }
}
