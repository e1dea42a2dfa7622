/*
 * Exposes a function reference that reads a chat message's id.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

internal val chatMessageIdOf: (ChatMessageDto) -> Int =
    ChatMessageDto::id
