/*
 * Asks the server to lift a ban on one channel member. On success it passes the caller's loading
 * flag and member list to the supplied refresh function so the screen reloads. A failure only
 * produces a parsed notice.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ApproveChannelMemberRequestDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupMemberDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun unbanChannelMember(
    container: AppContainer,
    channel: GroupDto,
    member: GroupMemberDto,
    onShowNotice: (String) -> Unit,
    isLoading: MutableState<Boolean>,
    members: MutableState<List<GroupMemberDto>>,
    // Reloads the blacklist of the screen after a successful unban
    refresh: suspend (
        AppContainer,
        GroupDto,
        (String) -> Unit,
        MutableState<Boolean>,
        MutableState<List<GroupMemberDto>>,
    ) -> Unit,
) {
    runCatching {
        // The member's id travels in the same request type used for approving members.
        container.api.unbanGroupMember(channel.id, ApproveChannelMemberRequestDto(member.id))
    }.onSuccess {
        refresh(container, channel, onShowNotice, isLoading, members)
    }.onFailure { error ->
        onShowNotice(ApiErrorParser.toMessage(error))
    }
}
