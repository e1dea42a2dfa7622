/*
 * Forwards a retry of the channel-by-username lookup to resolveChannelByUsername, passing the same
 * eleven arguments unchanged and in the same order as channelByUsernameJoin.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelPlansResponseDto
import com.melrarix.app.core.model.PublicProfileCommunityDto

/**
 * The body is identical to channelByUsernameJoin's, so a retry runs the same resolution against
 * whatever channelByUsernameInput holds now. Nothing left by the earlier attempt is cleared here.
 */
internal suspend fun channelByUsernameJoinRetry(
    container: AppContainer,
    isResolvingChannelByUsername: MutableState<Boolean>,
    channelByUsernameInput: MutableState<String>,
    context: Context,
    channelJoinCommunity: MutableState<PublicProfileCommunityDto?>,
    channelJoinPlans: MutableState<ChannelPlansResponseDto?>,
    channelJoinSelectedPlanId: MutableState<Int?>,
    channelJoinPendingApproval: MutableState<Boolean>,
    channelJoinInviteCode: MutableState<String>,
    showJoinChannelByUsernameSheet: MutableState<Boolean>,
    showChannelJoinPreview: MutableState<Boolean>,
) = resolveChannelByUsername(
    container,
    isResolvingChannelByUsername,
    channelByUsernameInput,
    context,
    channelJoinCommunity,
    channelJoinPlans,
    channelJoinSelectedPlanId,
    channelJoinPendingApproval,
    channelJoinInviteCode,
    showJoinChannelByUsernameSheet,
    showChannelJoinPreview,
)
