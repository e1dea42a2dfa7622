/*
 * Wraps the channel-join step in a suspend function. It takes the join screen's Compose state
 * holders and callbacks, and passes each one unchanged and by name to joinResolvedChannel.
 */
package com.melrarix.app.feature.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelPlansResponseDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.PublicProfileCommunityDto

/**
 * Must be called from a coroutine. The MutableState arguments are the caller's own objects, so any
 * value the delegate writes to them shows up in the calling UI.
 */
internal suspend fun joinResolvedChannelAction(
    container: AppContainer,
    channelJoinCommunity: MutableState<PublicProfileCommunityDto?>,
    channelJoinIsJoining: MutableState<Boolean>,
    channelJoinInviteCode: MutableState<String>,
    channelJoinPendingApproval: MutableState<Boolean>,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    showChannelJoinPreview: MutableState<Boolean>,
    channelJoinPlans: MutableState<ChannelPlansResponseDto?>,
    channelJoinSelectedPlanId: MutableState<Int?>,
    context: Context
) {
    // The arguments are passed by name, so the mapping stays right even if the two parameter
    // orders differ. This function reads and changes no state itself.
    joinResolvedChannel(
        container = container,
        channelJoinCommunity = channelJoinCommunity,
        channelJoinIsJoining = channelJoinIsJoining,
        channelJoinInviteCode = channelJoinInviteCode,
        channelJoinPendingApproval = channelJoinPendingApproval,
        onRefresh = onRefresh,
        onOpenChat = onOpenChat,
        showChannelJoinPreview = showChannelJoinPreview,
        channelJoinPlans = channelJoinPlans,
        channelJoinSelectedPlanId = channelJoinSelectedPlanId,
        context = context,
    )
}
