package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

/** Joins a fetched page with the held list; a message in both keeps the held copy. */
internal fun mergeMessages(page: List<ChatMessageDto>, held: List<ChatMessageDto>): List<ChatMessageDto> =
    held + page.filterNot { fetched -> held.any { matchesMessageIdentity(it, fetched) } }
