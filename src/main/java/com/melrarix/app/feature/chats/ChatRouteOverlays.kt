/*
 * Two overlays slide a full-screen panel in from the right edge over a chat and slide it back out,
 * each wrapping its screen in a SwipeBackChatContainer and passing its own parameters through
 * unchanged. The public profile overlay is driven by a plain visible flag. The attachments overlay
 * takes a caller-owned MutableTransitionState, so the caller sets its targetState and can read
 * currentState or isIdle to see when an animation has finished. Each overlay sends its back
 * callback both to the swipe container and to the inner screen, so a swipe and an in-screen back
 * reach the same handler.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.ui.home.SwipeBackChatContainer
import com.melrarix.app.ui.profile.PublicProfileScreen

/**
 * Shows the public profile screen for userId as an animated overlay, and holds no state of its
 * own: whether it is shown and every profile field come from the caller.
 */
@Composable
fun ChatPublicProfileOverlay(
    container: AppContainer,
    visible: Boolean,
    userId: Int,
    profile: PublicProfileDto?,
    community: PublicProfileCommunityDto?,
    stats: UserStatsResponse?,
    mediaItems: List<ProfileMediaItemDto>,
    isOwnProfile: Boolean,
    username: String?,
    isFollowing: Boolean,
    tab: Int,
    onDismiss: () -> Unit,
    onToggleFollow: (Boolean) -> Unit,
    onShowNotice: (String) -> Unit,
    modifier: Modifier = Modifier,
    onOpenChat: ((GroupDto) -> Unit)? = null,
) {
    // The slide offset lambda returns fullWidth, so the panel starts one full width to the right
    // of its place. The fade in runs for 180 ms and the slide for 320 ms, so the panel is fully
    // opaque while still moving. The exit slide takes 260 ms, which is quicker than the entry.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.fillMaxSize(),
        enter = slideInHorizontally(animationSpec = tween(320)) { fullWidth -> fullWidth } +
            fadeIn(animationSpec = tween(180)),
        exit = slideOutHorizontally(animationSpec = tween(260)) { fullWidth -> fullWidth } +
            fadeOut(animationSpec = tween(180))
    ) {
        // The caller's modifier goes only on the AnimatedVisibility above, and the inner layers
        // get a fresh Modifier.fillMaxSize, so the caller's modifier is not applied twice.
        SwipeBackChatContainer(
            onBack = onDismiss,
            modifier = Modifier.fillMaxSize()
        ) {
            PublicProfileScreen(
                container = container,
                userId = userId,
                profile = profile,
                community = community,
                stats = stats,
                mediaItems = mediaItems,
                isOwnProfile = isOwnProfile,
                username = username,
                isFollowing = isFollowing,
                onDismiss = onDismiss,
                onToggleFollow = onToggleFollow,
                onShowNotice = onShowNotice,
                tab = tab,
                onOpenChat = onOpenChat,
            )
        }
    }
}

/**
 * Shows the chat attachments screen as an animated overlay. Every optional action is passed
 * through as given, including a null one.
 */
@Composable
fun ChatAttachmentsOverlay(
    visibilityState: MutableTransitionState<Boolean>,
    showContent: Boolean,
    chat: GroupDto,
    chatId: Int,
    messages: List<ChatMessageDto>,
    query: String? = null,
    isLoading: Boolean,
    isMuted: Boolean?,
    onToggleMute: () -> Unit,
    onOpenMedia: (() -> Unit)?,
    onStartCall: ((CallRouteMode) -> Unit)?,
    onJoinCall: ((CallRouteMode) -> Unit)?,
    canStartCall: Boolean,
    canJoinCall: Boolean,
    onOpenFiles: (() -> Unit)?,
    onOpenLinks: (() -> Unit)?,
    onOpenVoice: (() -> Unit)?,
    onOpenPhotos: (() -> Unit)?,
    onOpenStarred: (() -> Unit)?,
    onOpenPinned: (() -> Unit)? = null,
    linkedAction: ChatAttachmentsLinkedChatAction? = null,
    secondaryLinkedAction: ChatAttachmentsLinkedChatAction? = null,
    onOpenThread: (() -> Unit)? = null,
    onOpenMembers: (() -> Unit)? = null,
    isBlocked: Boolean? = null,
    onToggleBlock: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    onLeave: (() -> Unit)? = null,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onToggleContentProtection: (() -> Unit)? = null,
) {
    // Uses the same enter and exit specs as the profile overlay, but reads its visibility from
    // visibilityState, so the caller owns the animation state rather than this function.
    AnimatedVisibility(
        visibleState = visibilityState,
        modifier = modifier.fillMaxSize(),
        enter = slideInHorizontally(animationSpec = tween(320)) { fullWidth -> fullWidth } +
            fadeIn(animationSpec = tween(180)),
        exit = slideOutHorizontally(animationSpec = tween(260)) { fullWidth -> fullWidth } +
            fadeOut(animationSpec = tween(180))
    ) {
        // When showContent is false the AnimatedVisibility still runs its enter or exit, but it
        // has nothing inside it, so no panel slides. For example, if the target is visible and
        // showContent is false, the overlay takes up the full size while showing nothing.
        if (showContent) {
            SwipeBackChatContainer(
                onBack = onBack,
                modifier = Modifier.fillMaxSize()
            ) {
                // The attachments screen receives chat as group, along with the same onBack
                // handler that the swipe container uses.
                ChatAttachmentsScreen(
                    group = chat,
                    chatId = chatId,
                    messages = messages,
                    onBack = onBack,
                    query = query,
                    isLoading = isLoading,
                    isMuted = isMuted,
                    onToggleMute = onToggleMute,
                    onOpenMedia = onOpenMedia,
                    onStartCall = onStartCall,
                    onJoinCall = onJoinCall,
                    canStartCall = canStartCall,
                    canJoinCall = canJoinCall,
                    onOpenFiles = onOpenFiles,
                    onOpenLinks = onOpenLinks,
                    onOpenVoice = onOpenVoice,
                    onOpenPhotos = onOpenPhotos,
                    onOpenStarred = onOpenStarred,
                    onOpenPinned = onOpenPinned,
                    linkedAction = linkedAction,
                    secondaryLinkedAction = secondaryLinkedAction,
                    onOpenThread = onOpenThread,
                    onOpenMembers = onOpenMembers,
                    isBlocked = isBlocked,
                    onToggleBlock = onToggleBlock,
                    onReport = onReport,
                    onLeave = onLeave,
                    onToggleContentProtection = onToggleContentProtection,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
