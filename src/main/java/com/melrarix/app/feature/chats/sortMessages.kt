package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

/** Oldest first by createdAt (ISO-8601 UTC strings sort as text); equal times by id. */
internal fun sortMessages(messages: List<ChatMessageDto>): List<ChatMessageDto> =
    messages.sortedWith(MessageIdTieBreaker(compareBy { it.createdAt }))
