/*
 * Forwards a channel join by username to resolveChannelByUsername, passing all eleven arguments in
 * declared order and returning that call's result. The MutableState holders go over as the same
 * objects, so any value the callee writes into them is seen by Compose readers of that state.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelPlansResponseDto
import com.melrarix.app.core.model.PublicProfileCommunityDto

/**
 * It is a suspend function, so it must be called from a coroutine. Arguments are positional, and
 * several share a type such as MutableState<Boolean>, so a reordering here would still compile but
 * would wire the wrong state.
 */
internal suspend fun channelByUsernameJoin(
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
