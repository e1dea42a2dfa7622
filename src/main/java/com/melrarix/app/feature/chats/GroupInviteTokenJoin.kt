/*
 * Routes an invite-token join to ChatsTabScreenContent.joinGroupByInviteToken, forwarding fourteen
 * arguments in declared order and returning its result. It carries state for both the channel and
 * the group join previews. The onInviteCodeHandled, onRefresh and onOpenChat callbacks pass
 * through without being invoked here, so any call to them happens inside the callee.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.joinGroupByInviteToken
import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.PublicGroupDto
import com.melrarix.app.core.model.PublicProfileCommunityDto

/**
 * Unlike the username wrappers, context comes last here. The order must keep matching the callee's
 * positional parameters, because swapping two MutableState<String> or MutableState<Boolean>
 * holders would still compile.
 */
internal suspend fun groupInviteTokenJoin(
    groupInviteTokenInput: MutableState<String>,
    showJoinGroupByTokenSheet: MutableState<Boolean>,
    container: AppContainer,
    onInviteCodeHandled: (String) -> Unit,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    isResolvingInvitePreview: MutableState<Boolean>,
    channelJoinInviteCode: MutableState<String>,
    groupJoinInviteCode: MutableState<String>,
    channelJoinCommunity: MutableState<PublicProfileCommunityDto?>,
    showChannelJoinPreview: MutableState<Boolean>,
    groupJoinGroup: MutableState<PublicGroupDto?>,
    showGroupJoinPreview: MutableState<Boolean>,
    context: Context,
) = joinGroupByInviteToken(
    groupInviteTokenInput,
    showJoinGroupByTokenSheet,
    container,
    onInviteCodeHandled,
    onRefresh,
    onOpenChat,
    isResolvingInvitePreview,
    channelJoinInviteCode,
    groupJoinInviteCode,
    channelJoinCommunity,
    showChannelJoinPreview,
    groupJoinGroup,
    showGroupJoinPreview,
    context,
)
