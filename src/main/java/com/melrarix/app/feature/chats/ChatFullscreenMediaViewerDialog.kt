/*
 * Shows one message's media in a black full-screen dialog whose pager starts at
 * state.initialIndex. Images load through Coil's AsyncImage, and each video page gets a Media3
 * player from MediaCacheStore. Vertical drag events go to dismissDragBy, dismissDragEnd and
 * dismissDragCancel, which share dismissOffsetY with the pager's offset. Every close path reaches
 * runDismissAnimation with sourceFrame and openProgress before onDismiss. Each video page plays
 * only while it is the pager's current page.
 */
package com.melrarix.app.feature.chats

import android.view.TextureView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.PlaybackParameters
import coil.compose.AsyncImage
import com.melrarix.app.core.media.MediaCacheStore
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Full-screen pictures and videos of one message, swiped sideways; a drag down closes it (back
 * towards the tile it opened from). Videos play with a play / pause control and a speed switch.
 */
@Composable
internal fun ChatFullscreenMediaViewerDialog(
    state: ChatMediaViewerState,
    sourceFrame: Rect?,
    onSourceHiddenChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Used by close and the drag handlers; their animations are cancelled when this composition
    // leaves.
    val scope = rememberCoroutineScope()
    // The source tile stays hidden while the viewer shows it, and comes back a frame after it closes.
    DisposableEffect(state.messageId) {
        // Keyed on messageId, so opening another message's media re-runs it: the old effect
        // disposes first, then the new tile is hidden.
        onSourceHiddenChange(true)
        chatFullscreenMediaViewerDialogOnDispose(scope, onSourceHiddenChange)
    }
    // The page count is read from state.items on each call. initialIndex is used only when the
    // pager state is first created.
    val pagerState = rememberPagerState(initialPage = state.initialIndex) { state.items.size }
    // Vertical drag distance in pixels, applied to the pager through offset below.
    val dismissOffsetY = remember { Animatable(0f) }
    // Runs from 0 to 1 over 200 ms when the dialog opens, and the close animation also works on
    // it.
    val openProgress = remember { Animatable(0f) }
    val closingToSource = remember { mutableStateOf(false) }
    LaunchedEffect(state.messageId) { openProgress.animateTo(1f, tween(durationMillis = 200)) }
    // Back, the close button and a finished drag all end in runDismissAnimation with the same
    // sourceFrame and openProgress.
    val close: () -> Unit = { scope.launch { runDismissAnimation(sourceFrame, openProgress, onDismiss, closingToSource) } }
    // usePlatformDefaultWidth is false so that the dialog can fill the screen instead of taking
    // the platform's dialog width.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Alpha follows openProgress, so the black backdrop and the content fade together.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("media_viewer")
                .graphicsLayer { alpha = openProgress.value }
                .pointerInput(Unit) {
                    // Installed once with key Unit, so the handlers keep the sourceFrame and
                    // onDismiss of the first composition. Each drag delta goes to dismissDragBy.
                    detectVerticalDragGestures(
                        onDragEnd = { dismissDragEnd(dismissOffsetY, scope, sourceFrame, openProgress, onDismiss, closingToSource) },
                        onDragCancel = { dismissDragCancel(scope, dismissOffsetY) },
                    ) { _, amount -> dismissDragBy(dismissOffsetY, scope, amount) }
                },
        ) {
            // Only the pager moves with the drag; the top bar below stays in place.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize().offset { IntOffset(0, dismissOffsetY.value.roundToInt()) }) { page ->
                val item = state.items[page]
                if (item.isVideo) {
                    // Pages that the pager keeps next to the current one get isCurrent false, so
                    // their videos stay paused.
                    ChatFullscreenVideoPage(item, isCurrent = pagerState.currentPage == page)
                } else {
                    AsyncImage(
                        model = item.displayUrl,
                        contentDescription = item.fileName,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize().testTag("media_viewer_image_${item.attachmentId}"),
                    )
                }
            }
            // getOrNull covers an empty items list, in which case the sender and date are left
            // out.
            val current = state.items.getOrNull(pagerState.currentPage)
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                IconButton(onClick = close, modifier = Modifier.testTag("media_viewer_close")) {
                    Icon(Icons.Rounded.Close, contentDescription = ChatsL10n.close(), tint = Color.White)
                }
                current?.let {
                    Column {
                        Text(it.senderName, color = Color.White, style = MaterialTheme.typography.titleSmall)
                        Text(formatMessageDayLabel(it.createdAt), color = Color.White, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // The position is 1-based; for example, page 0 of 3 shows "1 / 3".
                Text(
                    "${pagerState.currentPage + 1} / ${state.items.size}",
                    color = Color.White,
                    modifier = Modifier.padding(start = 12.dp).testTag("media_viewer_position"),
                )
            }
        }
    }
}


/** One video of the viewer: plays while it is the current page. */
@Composable
private fun ChatFullscreenVideoPage(item: ChatMediaViewerItem, isCurrent: Boolean) {
    val context = LocalContext.current
    val isPlaying = remember { mutableStateOf(false) }
    val showPoster = remember { mutableStateOf(true) }
    val videoContentReady = remember { mutableStateOf(false) }
    val rate = remember { mutableFloatStateOf(1f) }
    // One player per displayUrl. If creating it throws, player is null, only the poster and
    // controls show, and the play button does nothing.
    val player = remember(item.displayUrl) {
        runCatching { MediaCacheStore.from(context.applicationContext).createPlayer(context.applicationContext, item.displayUrl) }.getOrNull()
    }
    if (player != null) {
        DisposableEffect(player) {
            // The listener gets the three state holders, so the play icon and the poster can
            // follow the player.
            val listener = chatFullscreenVideoPageListener(isPlaying, showPoster, videoContentReady)
            player.addListener(listener)
            player.prepare()
            // Returned as the effect's dispose result, so it runs when the player changes or the
            // page leaves composition.
            FullscreenVideoDisposable(player, listener)
        }
        DisposableEffect(player, isCurrent) {
            // Re-run whenever isCurrent changes: swiping away sets playWhenReady to false, which
            // pauses, and swiping back resumes.
            player.playWhenReady = isCurrent
            // Nothing to undo here; the player's cleanup belongs to the effect above.
            onDispose { }
        }
    }
    Box(modifier = Modifier.fillMaxSize()) {
        if (player != null) {
            // The TextureView is created once and bound to the player in the factory.
            AndroidView(factory = { TextureView(it).also { view -> player.setVideoTextureView(view) } }, modifier = Modifier.fillMaxSize())
        }
        // The poster covers the texture until showPoster turns false. It uses thumbnailUrl, or
        // displayUrl when there is no thumbnail.
        if (showPoster.value) {
            AsyncImage(model = item.thumbnailUrl ?: item.displayUrl, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.align(Alignment.BottomCenter)) {
            // The tap reads player.isPlaying at that moment, while the icon shows the isPlaying
            // state kept for this page.
            IconButton(
                onClick = { player?.let { if (it.isPlaying) it.pause() else it.play() } },
                modifier = Modifier.testTag("media_viewer_play_${item.attachmentId}"),
            ) {
                Icon(if (isPlaying.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, contentDescription = null, tint = Color.White)
            }
            // Each tap moves to nextChatMediaViewerPlaybackRate of the current rate and applies it
            // as new PlaybackParameters. The rate starts at 1f, which the label shows as "1.0x",
            // and is kept for this page only.
            TextButton(onClick = {
                rate.floatValue = nextChatMediaViewerPlaybackRate(rate.floatValue)
                player?.playbackParameters = PlaybackParameters(rate.floatValue)
            }) { Text("${rate.floatValue}x", color = Color.White) }
        }
    }
}
