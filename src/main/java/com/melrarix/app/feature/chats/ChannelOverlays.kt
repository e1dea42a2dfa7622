/*
 * Full-screen overlays that slide in from the right edge: one for chat settings, one for a post's
 * comment thread. ChannelAdminOverlay picks the group or channel admin screen from the chat's
 * type. ChannelCommentsOverlay keeps its own copy of the shown post so the panel still has content
 * while it slides out. Both wrap their screen in SwipeBackChatContainer, whose back action and the
 * screen's own back action both call onDismiss.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.ui.home.SwipeBackChatContainer

@Composable
fun ChannelAdminOverlay(
    visible: Boolean,
    container: AppContainer,
    channel: GroupDto,
    onDismiss: () -> Unit,
    onOpenDiscussionChat: (GroupDto) -> Unit,
    onRequestChatsRefresh: () -> Unit,
    onGroupUpdated: (GroupDto) -> Unit = {},
    onDeleteChannel: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The enter slide takes 320 ms from an offset of the full width, and the exit slide takes 260
    // ms to that offset. Each fade lasts 180 ms, so it finishes while the panel is still sliding.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.fillMaxSize(),
        enter = slideInHorizontally(
            animationSpec = tween(320),
            initialOffsetX = { fullWidth -> fullWidth }
        ) + fadeIn(animationSpec = tween(180)),
        exit = slideOutHorizontally(
            animationSpec = tween(260),
            targetOffsetX = { fullWidth -> fullWidth }
        ) + fadeOut(animationSpec = tween(180))
    ) {
        SwipeBackChatContainer(
            onBack = onDismiss,
            modifier = Modifier.fillMaxSize()
        ) {
            // Groups and discussion chats get the group admin screen; everything else is treated as a channel
            if (channel.type?.uppercase() == "GROUP" || channel.type?.uppercase() == "DISCUSSION") {
                GroupAdminScreen(
                    container = container,
                    chat = channel,
                    onBack = onDismiss,
                    onDeleteChannel = onDeleteChannel,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // Reached for any type other than GROUP or DISCUSSION in any letter case,
                // including a null type.
                ChannelAdminScreen(
                    container = container,
                    channel = channel,
                    onBack = onDismiss,
                    onOpenDiscussionChat = onOpenDiscussionChat,
                    onRequestChatsRefresh = onRequestChatsRefresh,
                    onGroupUpdated = onGroupUpdated,
                    onDeleteChannel = onDeleteChannel,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

@Composable
fun ChannelCommentsOverlay(
    visible: Boolean,
    container: AppContainer,
    channel: GroupDto,
    postMessage: ChatMessageDto?,
    currentUserId: Int,
    onDismiss: () -> Unit,
    onCommentCountChanged: (ChatMessageDto, Int) -> Unit,
    onShowNotice: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keeps the last shown post so the content stays rendered while the exit animation runs
    var renderedMessage by remember(channel.id) { mutableStateOf(postMessage) }
    // Starts hidden, so the first show animates in. Both this state and renderedMessage are keyed
    // on channel.id, so switching to another channel resets them.
    val visibilityState = remember(channel.id) { MutableTransitionState(false) }

    // While visible, a new non-null post replaces the rendered one, and a null post keeps the
    // previous one. On hide, renderedMessage is kept so the exit slide still draws the post. The
    // overlay only targets visible when some post is available.
    LaunchedEffect(visible, postMessage) {
        if (visible) postMessage?.let { renderedMessage = it }
        visibilityState.targetState = visible && renderedMessage != null
    }

    // Drop the rendered post once the overlay has fully hidden
    LaunchedEffect(visibilityState.currentState, visibilityState.targetState, visible) {
        // currentState false together with targetState false means the exit animation has ended.
        // Clearing the post earlier would blank the panel mid-slide.
        if (!visibilityState.currentState && !visibilityState.targetState && !visible) {
            renderedMessage = null
        }
    }

    // Uses the visibleState overload so the effects above can read currentState and know when the
    // exit has finished.
    AnimatedVisibility(
        visibleState = visibilityState,
        modifier = modifier.fillMaxSize(),
        enter = slideInHorizontally(
            animationSpec = tween(320),
            initialOffsetX = { fullWidth -> fullWidth }
        ),
        exit = slideOutHorizontally(
            animationSpec = tween(260),
            targetOffsetX = { fullWidth -> fullWidth }
        )
    ) {
        // After renderedMessage is cleared, the content draws nothing.
        val currentPost = renderedMessage ?: return@AnimatedVisibility
        SwipeBackChatContainer(
            onBack = onDismiss,
            modifier = Modifier.fillMaxSize()
        ) {
            // The count callback is paired with the post it belongs to, so the caller can update
            // the right message.
            ChannelCommentsRoute(
                container = container,
                channel = channel,
                postMessage = currentPost,
                currentUserId = currentUserId,
                onBack = onDismiss,
                onCommentCountChanged = { count -> onCommentCountChanged(currentPost, count) },
                onShowNotice = onShowNotice,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
