/*
 * Singleton function that keys a chat message by delegating to messageListKey.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

internal object VideoNoteMessageKeySelector : (ChatMessageDto) -> String {
    override fun invoke(message: ChatMessageDto): String = messageListKey(message)
}
