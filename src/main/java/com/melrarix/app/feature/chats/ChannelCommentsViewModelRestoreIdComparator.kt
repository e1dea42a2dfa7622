/*
 * Sorts chat messages by id ascending; two messages with equal ids compare as equal.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

class ChannelCommentsViewModelRestoreIdComparator : Comparator<ChatMessageDto> {
    override fun compare(a: ChatMessageDto, b: ChatMessageDto): Int = compareValues(a.id, b.id)
}
