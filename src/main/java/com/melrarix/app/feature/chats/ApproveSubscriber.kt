/*
 * Approves one member of a channel through the API, then reloads the subscriber lists via refresh;
 * a failed call is only reported through onShowNotice and leaves every list state as it was.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ApproveChannelMemberRequestDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupMemberDto
import com.melrarix.app.core.network.ApiErrorParser

suspend fun approveSubscriber(
    container: AppContainer,
    channel: GroupDto,
    member: GroupMemberDto,
    onShowNotice: (String) -> Unit,
    isLoading: MutableState<Boolean>,
    allSubscribers: MutableState<List<GroupMemberDto>>,
    trialSubscribers: MutableState<List<GroupMemberDto>>,
    graceSubscribers: MutableState<List<GroupMemberDto>>,
    pendingRequests: MutableState<List<GroupMemberDto>>,
) {
    runCatching {
        container.api.approveChannelMember(channel.id, ApproveChannelMemberRequestDto(member.id))
    }.onSuccess {
        // Reached only when the approve call returned without throwing, so the lists are rebuilt
        // after the server accepted the approval.
        refresh(
            container,
            channel,
            onShowNotice,
            isLoading,
            allSubscribers,
            trialSubscribers,
            graceSubscribers,
            pendingRequests,
        )
    }.onFailure { error -> onShowNotice(ApiErrorParser.toMessage(error)) }
}
