package com.melrarix.app.feature.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState

/**
 * A member's public profile over a group or channel admin screen, drawn from the states that
 * openMemberProfile fills; a follow from the profile is merged into [stats].
 */
@Composable
internal fun MemberProfileOverlay(
    container: AppContainer,
    userId: Int,
    open: MutableState<Boolean>,
    profile: PublicProfileDto?,
    community: PublicProfileCommunityDto?,
    stats: MutableState<UserStatsResponse?>,
    media: List<ProfileMediaItemDto>,
    onShowNotice: (String) -> Unit,
    onOpenChat: ((GroupDto) -> Unit)? = null,
) {
    ChatPublicProfileOverlay(
        container = container,
        visible = open.value,
        userId = userId,
        profile = profile,
        community = community,
        stats = stats.value,
        mediaItems = media,
        isOwnProfile = userId == container.sessionStore.cachedUser?.id,
        username = profile?.username,
        isFollowing = stats.value?.isFollowing == true,
        tab = 0,
        onDismiss = { open.value = false },
        onToggleFollow = { following -> stats.value = mergeFollowingState(stats.value ?: UserStatsResponse(), following) },
        onShowNotice = onShowNotice,
        onOpenChat = onOpenChat,
    )
}
