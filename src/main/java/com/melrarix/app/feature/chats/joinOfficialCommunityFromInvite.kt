/*
 * Joins an official community from a pending invite by forwarding to
 * ChatsTabScreenContent.joinOfficialCommunity, passing the caller's invite state and busy flag
 * through as they are.
 */
package com.melrarix.app.feature.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.PublicProfileCommunityDto

suspend fun joinOfficialCommunityFromInvite(
    community: PublicProfileCommunityDto,
    container: AppContainer,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    officialCommunityInviteJoining: MutableState<Boolean>,
    officialCommunityInvite: MutableState<PublicProfileCommunityDto?>,
    context: Context
) {
    // The joining flag becomes joinBusyState and the stored invite becomes pendingInvite, while
    // community is passed as its own argument.
    ChatsTabScreenContent.joinOfficialCommunity(
        container = container,
        onRefresh = onRefresh,
        onOpenChat = onOpenChat,
        joinBusyState = officialCommunityInviteJoining,
        pendingInvite = officialCommunityInvite,
        context = context,
        community = community
    )
}
