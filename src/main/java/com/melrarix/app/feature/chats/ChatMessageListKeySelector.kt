/*
 * Exposes messageListKey as a reusable function object that gives each message its list key.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

internal object ChatMessageListKeySelector : (ChatMessageDto) -> String {
  override fun invoke(message: ChatMessageDto): String = messageListKey(message)
}
