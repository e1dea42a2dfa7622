/*
 * Looks up a user's public profile by the typed username and, when it carries a community,
 * prepares the channel join preview. It stores the community and its plans, preselects a plan,
 * resets approval and invite code, then swaps the username sheet for the preview. Failures become
 * toasts, and the resolving flag is always cleared in finally.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelPlansResponseDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import retrofit2.HttpException

/**
 * Finds the channel its owner shows in the profile, by the owner's @username, with its plans, and
 * shows the join preview; an unknown user or one without a channel says so.
 */
internal suspend fun resolveChannelByUsername(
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
) {
    // Trims the input and drops one leading @, so " @name " becomes "name". A blank result returns
    // before any flag changes.
    val username = channelByUsernameInput.value.trim().removePrefix("@")
    if (username.isBlank()) return
    isResolvingChannelByUsername.value = true
    try {
        val community = container.api.publicProfile(username).community
        if (community == null) {
            ChatsTabScreenContent.showToast(context, ChatsL10n.channelByUsernameNotFound())
            // This early return still runs the finally block, so the resolving flag is cleared.
            return
        }
        // Plans are optional. A failed plans call yields null, and the preview then opens without
        // plans or a selection.
        val plans = runCatching { container.api.channelPlans(community.id) }.getOrNull()
        channelJoinCommunity.value = community
        channelJoinPlans.value = plans
        // The first active plan is preselected. If no plan is active, or plans are null, the
        // selection is null.
        channelJoinSelectedPlanId.value = plans?.plans?.firstOrNull { it.isActive }?.id
        channelJoinPendingApproval.value = false
        channelJoinInviteCode.value = ""
        showJoinChannelByUsernameSheet.value = false
        showChannelJoinPreview.value = true
    } catch (error: Exception) {
        // A 404 means the user was not found. Any other exception, including a non-HTTP one, gets
        // the generic failure toast.
        val notFound = (error as? HttpException)?.code() == 404
        ChatsTabScreenContent.showToast(context, if (notFound) ChatsL10n.channelByUsernameUserNotFound() else ChatsL10n.channelByUsernameFailed())
    } finally {
        isResolvingChannelByUsername.value = false
    }
}
