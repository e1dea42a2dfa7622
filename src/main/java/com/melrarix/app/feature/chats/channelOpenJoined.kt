/*
 * Forwards a request to open a channel the user has already joined to openJoinedChannel. It passes
 * the caller's preview and join state holders as the same objects, so any writes the callee makes
 * land in the caller's Compose state.
 */
package com.melrarix.app.feature.chats

/**
 * Reorders its arguments for openJoinedChannel: the community moves to the end, preceded by
 * community.id, so the callee gets both the id and the full record.
 */
private suspend fun channelOpenJoined(
    community: com.melrarix.app.core.model.PublicProfileCommunityDto,
    container: com.melrarix.app.core.AppContainer,
    onRefresh: () -> Unit,
    onOpenChat: (com.melrarix.app.core.model.GroupDto) -> Unit,
    showChannelJoinPreview: androidx.compose.runtime.MutableState<Boolean>,
    channelJoinCommunity: androidx.compose.runtime.MutableState<com.melrarix.app.core.model.PublicProfileCommunityDto?>,
    channelJoinPlans: androidx.compose.runtime.MutableState<com.melrarix.app.core.model.ChannelPlansResponseDto?>,
    channelJoinSelectedPlanId: androidx.compose.runtime.MutableState<Int?>,
    channelJoinPendingApproval: androidx.compose.runtime.MutableState<Boolean>,
    channelJoinInviteCode: androidx.compose.runtime.MutableState<String>
) { openJoinedChannel(container, onRefresh, onOpenChat, showChannelJoinPreview, channelJoinCommunity, channelJoinPlans, channelJoinSelectedPlanId, channelJoinPendingApproval, channelJoinInviteCode, community.id, community) }
