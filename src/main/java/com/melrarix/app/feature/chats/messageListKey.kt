package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

/**
 * The list key stays the same while a sent message moves from its pending copy to the server's.
 * A blank clientMessageId (cache rows from the old layout keep '') counts as absent, as in
 * ChatCacheStore.
 */
internal fun messageListKey(message: ChatMessageDto): String =
    message.clientMessageId?.takeIf { it.isNotBlank() } ?: "server-${message.id}"
