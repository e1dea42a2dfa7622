/*
 * Fetches a group's pending join requests through the channel join requests endpoint and writes
 * them into the given member list state.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupMemberDto
import com.melrarix.app.core.network.ApiErrorParser

/** Loads the pending join requests of a group that approves its members. */
internal suspend fun refreshRequests(container: AppContainer, group: GroupDto, onShowNotice: (String) -> Unit, isLoading: MutableState<Boolean>, members: MutableState<List<GroupMemberDto>>) {
    isLoading.value = true
    // On failure the list keeps its previous contents and the parsed error text goes to
    // onShowNotice.
    runCatching { members.value = container.api.channelJoinRequests(group.id).pending }
        .onFailure { e -> onShowNotice(ApiErrorParser.toMessage(e)) }
    isLoading.value = false
}
