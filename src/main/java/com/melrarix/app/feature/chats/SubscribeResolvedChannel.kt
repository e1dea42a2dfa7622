/*
 * Subscribes to the previewed community with the given plan, then hands off to openJoinedChannel
 * to open the chat. The joining flag brackets the work in try/finally. Errors become toasts, and
 * HTTP 402 gets its own message.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelPlansResponseDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.SubscribeChannelRequest
import retrofit2.HttpException
import java.util.UUID

/**
 * Pays the chosen plan of the previewed channel from the hearts wallet and opens the channel; a
 * wallet that holds too little says so and keeps the preview open.
 */
internal suspend fun subscribeResolvedChannel(
    container: AppContainer,
    channelJoinCommunity: MutableState<PublicProfileCommunityDto?>,
    channelJoinIsJoining: MutableState<Boolean>,
    channelJoinInviteCode: MutableState<String>,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    showChannelJoinPreview: MutableState<Boolean>,
    channelJoinPlans: MutableState<ChannelPlansResponseDto?>,
    channelJoinSelectedPlanId: MutableState<Int?>,
    channelJoinPendingApproval: MutableState<Boolean>,
    context: Context,
    planId: Int,
) {
    // Without a previewed community there is nothing to pay for, so this returns before the
    // joining flag is touched.
    val community = channelJoinCommunity.value ?: return
    channelJoinIsJoining.value = true
    try {
        // A blank invite code is sent as null rather than as an empty string.
        val code = channelJoinInviteCode.value.trim().takeIf(String::isNotEmpty)
        // Each request carries a freshly generated random UUID, so a retry after a failure sends a
        // new one.
        container.api.subscribeChannel(community.id, SubscribeChannelRequest(planId, UUID.randomUUID().toString(), code))
        openJoinedChannel(
            container, onRefresh, onOpenChat, showChannelJoinPreview, channelJoinCommunity, channelJoinPlans,
            channelJoinSelectedPlanId, channelJoinPendingApproval, channelJoinInviteCode, community.id, community,
        )
    } catch (error: Exception) {
        // 402 maps to the not-enough-balance message. The catch leaves the preview state as it
        // was, so the user can try again.
        val poor = (error as? HttpException)?.code() == 402
        ChatsTabScreenContent.showToast(context, if (poor) ChatsL10n.channelJoinPreviewNotEnoughStars() else ChatsL10n.channelJoinPreviewSubscribeFailed())
    } finally {
        channelJoinIsJoining.value = false
    }
}
