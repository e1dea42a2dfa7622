/*
 * Lifts one member's ban through the API and, only once the request succeeds, reloads the group
 * blacklist into the members state; a failure is shown as a parsed notice and nothing is reloaded.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ApproveChannelMemberRequestDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupMemberDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun unbanBlacklistMember(container: AppContainer, group: GroupDto, member: GroupMemberDto, onShowNotice: (String) -> Unit, isLoading: MutableState<Boolean>, members: MutableState<List<GroupMemberDto>>) {
    runCatching {
        // The request reuses ApproveChannelMemberRequestDto and carries only the member's id.
        container.api.unbanGroupMember(group.id, ApproveChannelMemberRequestDto(member.id))
    }.onSuccess { refreshGroupBlacklist(container, group, onShowNotice, isLoading, members) }
        .onFailure { e -> onShowNotice(ApiErrorParser.toMessage(e)) }
}
