/*
 * Receives Media3 player events for the fullscreen feed detail view, writes them back into Compose
 * state owned by the caller, and logs timing lines through FeedPerfLog. All mutable fields are
 * delegates over the MutableState objects passed in, so every assignment here is seen by whatever
 * composable reads them. Readiness and playing flags follow the player, and the first rendered
 * frame hides the preview. An error moves playableIndex to the next entry of playableCandidates.
 * Valid video sizes update the current aspect ratio and a per-item cache keyed by currentItem.id.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.melrarix.app.core.model.ProfileMediaItemDto

internal class FeedFullscreenPlayerListener(
    private val currentItem: ProfileMediaItemDto,
    private val detailOpenedAtMs: Long,
    playerReadyState: MutableState<Boolean>,
    playableIndexState: MutableState<Int>,
    playerReadyLoggedState: MutableState<Boolean>,
    playerPrepareStartedAtMsState: MutableState<Long>,
    playerPlayingState: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer?,
    firstFrameLoggedState: MutableState<Boolean>,
    showCurrentPreviewState: MutableState<Boolean>,
    private val playableCandidates: List<String>,
    private val knownVideoAspectRatios: SnapshotStateMap<Int, Float>,
    videoAspectRatioState: MutableState<Float>,
) : Player.Listener {
    /**
     * Each of these delegates reads and writes the caller's MutableState directly, so values
     * persist outside this listener and changes made by the caller are visible here.
     */
    private var playerReady by playerReadyState
    private var playableIndex by playableIndexState
    private var playerReadyLogged by playerReadyLoggedState
    private var playerPrepareStartedAtMs by playerPrepareStartedAtMsState
    private var playerPlaying by playerPlayingState
    private var firstFrameLogged by firstFrameLoggedState
    private var showCurrentPreview by showCurrentPreviewState
    private var videoAspectRatio by videoAspectRatioState

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Assigned on every state change, so buffering, ended and idle all clear readiness, not
        // only errors.
        playerReady = playbackState == Player.STATE_READY
        when (playbackState) {
            Player.STATE_READY -> {
                // playerReadyLogged keeps this log to the first READY, even if the player goes
                // back to READY after buffering.
                if (!playerReadyLogged) {
                    playerReadyLogged = true
                    FeedPerfLog.d(
                        "detail_player_ready media=${currentItem.id} candidate=${playableIndex} " +
                            "prepare=${FeedPerfLog.elapsedSince(playerPrepareStartedAtMs)}ms opened=${FeedPerfLog.elapsedSince(detailOpenedAtMs)}ms",
                    )
                }
            }
            Player.STATE_BUFFERING -> {
                FeedPerfLog.d(
                    "detail_player_buffering media=${currentItem.id} candidate=${playableIndex} opened=${FeedPerfLog.elapsedSince(detailOpenedAtMs)}ms",
                )
            }
            Player.STATE_ENDED -> {
                FeedPerfLog.d("detail_player_ended media=${currentItem.id}")
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playerPlaying = isPlaying
    }

    override fun onRenderedFirstFrame() {
        // The flag makes hiding the preview and the log happen once, so later first-frame
        // callbacks do nothing unless the caller resets firstFrameLogged.
        if (!firstFrameLogged) {
            firstFrameLogged = true
            showCurrentPreview = false
            FeedPerfLog.d(
                "detail_first_frame media=${currentItem.id} candidate=${playableIndex} " +
                    "prepare=${FeedPerfLog.elapsedSince(playerPrepareStartedAtMs)}ms opened=${FeedPerfLog.elapsedSince(detailOpenedAtMs)}ms " +
                    "pos=${exoPlayer?.currentPosition ?: 0L}",
            )
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Both flags are cleared because a failed source is neither ready nor playing.
        playerReady = false
        playerPlaying = false
        FeedPerfLog.d(
            "detail_player_error media=${currentItem.id} candidate=${playableIndex} code=${error.errorCode} " +
                "name=${error.errorCodeName} msg=${error.message}",
        )
        // Fall back to the next playable candidate, if any.
        if (playableIndex < playableCandidates.lastIndex) {
            // At the last index the value is left as is, so no further fallback happens; with 3
            // candidates, an error at index 2 keeps index 2.
            playableIndex += 1
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Zero or negative sizes are skipped, which also avoids dividing by zero below.
        if (videoSize.width <= 0 || videoSize.height <= 0) return
        // A 90 or 270 degree rotation means the frame is stored sideways, so width and height are
        // swapped; 1920x1080 rotated 90 gives 1080 / 1920 = 0.5625.
        val normalizedWidth = if (
            videoSize.unappliedRotationDegrees == 90 ||
            videoSize.unappliedRotationDegrees == 270
        ) {
            videoSize.height
        } else {
            videoSize.width
        }.toFloat()
        val normalizedHeight = if (
            videoSize.unappliedRotationDegrees == 90 ||
            videoSize.unappliedRotationDegrees == 270
        ) {
            videoSize.width
        } else {
            videoSize.height
        }.toFloat()
        val ratio = normalizedWidth / normalizedHeight
        // NaN, infinite and near-zero ratios are ignored, so neither the current ratio nor the
        // per-item cache receives them.
        if (ratio.isFinite() && ratio > 0.01f) {
            videoAspectRatio = ratio
            knownVideoAspectRatios[currentItem.id] = ratio
        }
    }
}
