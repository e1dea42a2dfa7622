/*
 * Forwards a join-by-invite-token request from the chats screen to
 * ChatsTabScreenContent.joinGroupByInviteToken. Every argument is passed through by name, with no
 * checks or changes of its own. The MutableState holders are handed over as the same objects.
 * Whatever the callee writes into the input, sheet flag, resolving flag, invite codes or preview
 * state is therefore seen by the composables that read them.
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
 * Because it suspends, it must run inside a coroutine. Its return type is whatever
 * joinGroupByInviteToken returns, and any exception from that call passes straight through.
 */
private suspend fun joinGroupByInviteTokenFromState(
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
    groupInviteTokenInput = groupInviteTokenInput,
    showJoinGroupByTokenSheet = showJoinGroupByTokenSheet,
    container = container,
    onInviteCodeHandled = onInviteCodeHandled,
    onRefresh = onRefresh,
    onOpenChat = onOpenChat,
    isResolvingInvitePreview = isResolvingInvitePreview,
    channelJoinInviteCode = channelJoinInviteCode,
    groupJoinInviteCode = groupJoinInviteCode,
    channelJoinCommunity = channelJoinCommunity,
    showChannelJoinPreview = showChannelJoinPreview,
    groupJoinGroup = groupJoinGroup,
    showGroupJoinPreview = showGroupJoinPreview,
    context = context,
)
