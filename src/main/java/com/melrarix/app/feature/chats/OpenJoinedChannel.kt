/*
 * Leaves the channel join preview once the user has joined. It resets every preview field so the
 * next preview starts empty, asks for a chat list refresh and then opens the channel.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelPlansResponseDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.PublicProfileCommunityDto

/** Closes the channel join preview, clears its state and opens the joined channel. */
internal fun openJoinedChannel(
    container: AppContainer,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    showChannelJoinPreview: MutableState<Boolean>,
    channelJoinCommunity: MutableState<PublicProfileCommunityDto?>,
    channelJoinPlans: MutableState<ChannelPlansResponseDto?>,
    channelJoinSelectedPlanId: MutableState<Int?>,
    channelJoinPendingApproval: MutableState<Boolean>,
    channelJoinInviteCode: MutableState<String>,
    channelId: Int,
    community: PublicProfileCommunityDto,
) {
    showChannelJoinPreview.value = false
    channelJoinCommunity.value = null
    channelJoinPlans.value = null
    channelJoinSelectedPlanId.value = null
    channelJoinPendingApproval.value = false
    // The invite code is reset to "" rather than null, because this state does not allow null.
    channelJoinInviteCode.value = ""
    // The refresh is only requested here. The channel is opened right away without waiting for the
    // refresh.
    onRefresh()
    // The chat is built from the preview's community data, with type "channel" and role "member",
    // rather than being taken from the chat list.
    onOpenChat(GroupDto(id = channelId, name = community.name, avatar = community.avatar, type = "channel", role = "member"))
}
