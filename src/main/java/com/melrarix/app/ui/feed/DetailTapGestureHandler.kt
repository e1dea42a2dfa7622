/*
 * Turns taps on a detail page into playback control and likes. A single tap switches the ExoPlayer
 * between playing and paused. A double tap plays a like burst at the tap point and, if the item is
 * not yet liked, sends a like through toggleLike. Both gestures do nothing unless isCurrentPage is
 * true. The updated item goes back through publishItem, and userPausedPlayback records the state
 * the last tap asked for.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles single-tap (play/pause) and double-tap (like) gestures on a detail page.
 *
 * Call [invoke] on the [PointerInputScope] of a pointer-input block to start detecting taps.
 */
internal class DetailTapGestureHandler(
    private val isCurrentPage: Boolean,
    private val pageItem: ProfileMediaItemDto,
    private val container: AppContainer,
    private val likeBurstCenter: MutableState<Offset>,
    private val likeBurstTrigger: MutableIntState,
    private val onItemChanged: (ProfileMediaItemDto) -> Unit,
    private val currentItems: MutableState<List<ProfileMediaItemDto>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val exoPlayer: ExoPlayer?,
    private val userPausedPlayback: MutableState<Boolean>,
) {
    suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = ::handleDoubleTap,
            onTap = {
                if (isCurrentPage && exoPlayer != null) {
                    if (exoPlayer.isPlaying) {
                        FeedPerfLog.d("detail_pause media=${pageItem.id} pos=${exoPlayer.currentPosition}")
                        // The flag is set before pause() and cleared before play(), so it always
                        // matches what the tap requested.
                        userPausedPlayback.value = true
                        exoPlayer.pause()
                    } else {
                        FeedPerfLog.d("detail_resume media=${pageItem.id} pos=${exoPlayer.currentPosition}")
                        userPausedPlayback.value = false
                        exoPlayer.playWhenReady = true
                        exoPlayer.play()
                    }
                }
            },
        )
    }

    private fun handleDoubleTap(offset: Offset) {
        if (!isCurrentPage) return
        likeBurstCenter.value = offset
        // Incrementing rather than assigning makes every double tap a new change, even at the same
        // offset.
        likeBurstTrigger.intValue = likeBurstTrigger.intValue + 1
        // The burst still shows on an already liked item, but no request is sent for it.
        if (pageItem.userActions?.liked == true) return
        // toggleLike gets a one-item list. The first item of its result is published, errors
        // become toasts, and its work is launched in scope.
        toggleLike(
            listOf(pageItem),
            pageItem.id,
            { items -> items.firstOrNull()?.let { publishItem(onItemChanged, currentItems, it) } },
            { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
            { block -> scope.launch { block() } },
            container,
        )
    }
}
