/*
 * Stores its message and the given bounds in the two shared holders that name the current action
 * target, setting both in one call.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.melrarix.app.core.model.ChatMessageDto

internal class MessageActionSelector(
    private val message: ChatMessageDto,
    private val actionMessage: MutableState<ChatMessageDto?>,
    private val actionMessageFrame: MutableState<Rect?>
) : (Rect) -> Unit {
    override fun invoke(rect: Rect) {
        actionMessage.value = message
        actionMessageFrame.value = rect
    }
}
