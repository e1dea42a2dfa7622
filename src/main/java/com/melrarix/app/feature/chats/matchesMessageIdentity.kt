package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

/** Same message: same server id, or the same non-blank client-generated id. */
internal fun matchesMessageIdentity(current: ChatMessageDto, other: ChatMessageDto): Boolean =
    current.id == other.id || (!other.clientMessageId.isNullOrBlank() && current.clientMessageId == other.clientMessageId)
