/*
 * Passes its message's sender to the profile callback on each call. If no callback was supplied,
 * the call does nothing.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.ChatMessageSenderDto

internal class OpenSenderProfileAction(
    private val onOpenSenderProfile: ((ChatMessageSenderDto) -> Unit)?,
    private val message: ChatMessageDto
) : () -> Unit {
    override fun invoke() {
        onOpenSenderProfile?.invoke(message.sender)
    }
}
