/*
 * Detaches a channel's linked discussion group on the server, then clears the local discussion
 * state, tells the caller the link is now null, asks for a chat list refresh and shows a localized
 * confirmation. Errors become a parsed notice.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupProfileDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun unlinkChannelDiscussion(
    isWorking: MutableState<Boolean>,
    container: AppContainer,
    channel: GroupDto,
    onUpdated: (Int?) -> Unit,
    onRequestChatsRefresh: () -> Unit,
    onShowNotice: (String) -> Unit,
    discussionGroupId: MutableState<Int?>,
    discussionProfile: MutableState<GroupProfileDto?>,
) {
    isWorking.value = true
    runCatching {
        container.api.unlinkDiscussion(channel.id)
    }.onSuccess {
        // Local state is cleared only after the server confirms, so a failed call leaves the link
        // shown.
        discussionGroupId.value = null
        discussionProfile.value = null
        onUpdated(null)
        onRequestChatsRefresh()
        onShowNotice(
            ChatsL10n.choose(
                "Группа обсуждения отвязана.",
                "Discussion group unlinked.",
            )
        )
    }.onFailure { error ->
        onShowNotice(ApiErrorParser.toMessage(error))
    }
    isWorking.value = false
}
