/*
 * Extracts a message's Int id and can be passed as a function value.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

internal val unreadIdSelector: (ChatMessageDto) -> Int = ChatMessageDto::id
