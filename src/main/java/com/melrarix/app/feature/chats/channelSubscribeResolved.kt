/*
 * Relays a subscription to a chosen channel plan to subscribeResolvedChannel. The shared
 * MutableState holders for the join dialog and the Android context are handed over as the same
 * objects the caller passed.
 */
package com.melrarix.app.feature.chats

/**
 * Takes planId first but passes it last, and every other argument keeps subscribeResolvedChannel's
 * order. As a suspend function, it must run inside a coroutine.
 */
internal suspend fun channelSubscribeResolved(
    planId: Int,
    container: com.melrarix.app.core.AppContainer,
    channelJoinCommunity: androidx.compose.runtime.MutableState<com.melrarix.app.core.model.PublicProfileCommunityDto?>,
    channelJoinIsJoining: androidx.compose.runtime.MutableState<Boolean>,
    channelJoinInviteCode: androidx.compose.runtime.MutableState<String>,
    onRefresh: () -> Unit,
    onOpenChat: (com.melrarix.app.core.model.GroupDto) -> Unit,
    showChannelJoinPreview: androidx.compose.runtime.MutableState<Boolean>,
    channelJoinPlans: androidx.compose.runtime.MutableState<com.melrarix.app.core.model.ChannelPlansResponseDto?>,
    channelJoinSelectedPlanId: androidx.compose.runtime.MutableState<Int?>,
    channelJoinPendingApproval: androidx.compose.runtime.MutableState<Boolean>,
    context: android.content.Context
) { subscribeResolvedChannel(container, channelJoinCommunity, channelJoinIsJoining, channelJoinInviteCode, onRefresh, onOpenChat, showChannelJoinPreview, channelJoinPlans, channelJoinSelectedPlanId, channelJoinPendingApproval, context, planId) }
