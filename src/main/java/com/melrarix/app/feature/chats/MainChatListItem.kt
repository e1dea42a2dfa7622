/*
 * Lets group chats and whisper rooms share one sealed list type, each item pairing its source data
 * with a row UI model.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.whisper.WhisperRoomSummary

internal sealed interface MainChatListItem {
    data class GroupItem(
        val chat: GroupDto,
        val ui: GroupRowUiModel
    ) : MainChatListItem

    data class WhisperItem(
        val room: WhisperRoomSummary,
        val ui: WhisperRowUiModel
    ) : MainChatListItem
}
