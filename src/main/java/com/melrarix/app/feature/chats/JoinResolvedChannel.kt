/*
 * Joins the channel held in the preview state and routes the answer. A paid channel without a
 * subscription stops before any request unless the user is already a member. A "pending" state
 * marks approval pending and shows a toast; any other state hands every preview holder to
 * openJoinedChannel, which opens the chat. A thrown error becomes a toast, and the joining flag is
 * true only while the request runs.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelPlansResponseDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.JoinChannelRequestDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.network.ApiErrorParser

/**
 * Joins the previewed free channel (through its invite code when there is one) and opens it; a
 * paid channel needs a plan first, and a private one leaves the request pending.
 */
internal suspend fun joinResolvedChannel(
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
    context: Context,
) {
    val community = channelJoinCommunity.value ?: return
    // Example: isPaid true, subscription null, isMember false shows the toast and returns without
    // calling the API; isMember true lets the join go ahead.
    if (channelJoinPlans.value?.isPaid == true && channelJoinPlans.value?.subscription == null && community.isMember != true) {
        ChatsTabScreenContent.showToast(context, ChatsL10n.channelJoinPreviewSubscriptionRequired())
        return
    }
    channelJoinIsJoining.value = true
    try {
        // A blank or whitespace-only code becomes null, so the request then carries no invite
        // code.
        val code = channelJoinInviteCode.value.trim().takeIf(String::isNotEmpty)
        val state = container.api.joinChannel(community.id, JoinChannelRequestDto(inviteCode = code)).state
        // Case is ignored, so "Pending" also counts.
        if (state.equals("pending", ignoreCase = true)) {
            channelJoinPendingApproval.value = true
            ChatsTabScreenContent.showToast(context, ChatsL10n.channelJoinPreviewPendingMessage())
        } else {
            openJoinedChannel(
                container, onRefresh, onOpenChat, showChannelJoinPreview, channelJoinCommunity, channelJoinPlans,
                channelJoinSelectedPlanId, channelJoinPendingApproval, channelJoinInviteCode, community.id, community,
            )
        }
    } catch (error: Exception) {
        // When the parser gives a blank message, the generic join-failed text is shown.
        ChatsTabScreenContent.showToast(context, ApiErrorParser.toMessage(error).ifBlank { ChatsL10n.channelJoinPreviewJoinFailed() })
    } finally {
        // This runs on every path out of the try, so the flag never stays stuck at true.
        channelJoinIsJoining.value = false
    }
}
