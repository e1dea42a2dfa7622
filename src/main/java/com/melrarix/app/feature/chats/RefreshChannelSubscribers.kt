/*
 * Reloads one channel's subscriber lists and pending join requests into Compose state. A loading
 * flag is set around the two API calls, and any failure becomes a notice.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupMemberDto
import com.melrarix.app.core.network.ApiErrorParser

/** Reloads a channel's subscriber lists (all, trial, grace) and its pending join requests. */
internal suspend fun refresh(
    container: AppContainer,
    channel: GroupDto,
    onShowNotice: (String) -> Unit,
    isLoading: MutableState<Boolean>,
    allSubscribers: MutableState<List<GroupMemberDto>>,
    trialSubscribers: MutableState<List<GroupMemberDto>>,
    graceSubscribers: MutableState<List<GroupMemberDto>>,
    pendingRequests: MutableState<List<GroupMemberDto>>,
) {
    isLoading.value = true
    // Both calls share one runCatching. If the join requests call fails, the three subscriber
    // lists already hold the new values while pending keeps its old one.
    runCatching {
        val subscribers = container.api.channelSubscribers(channel.id)
        allSubscribers.value = subscribers.all
        trialSubscribers.value = subscribers.trial
        graceSubscribers.value = subscribers.grace
        pendingRequests.value = container.api.channelJoinRequests(channel.id).pending
    }.onFailure { e -> onShowNotice(ApiErrorParser.toMessage(e)) }
    // Runs on success and on failure alike, because runCatching does not rethrow.
    isLoading.value = false
}
