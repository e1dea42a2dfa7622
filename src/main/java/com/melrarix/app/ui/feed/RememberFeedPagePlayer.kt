/*
 * Builds and drives one feed page's player from Compose state. The candidates are the item's URLs
 * ranked by resolution; playableIndex picks one, and when the listener moves it on, the URL
 * changes and a new player is made. DisposableEffect attaches the listener and prepares each
 * player, and two LaunchedEffects connect the TextureView and set playWhenReady.
 */
package com.melrarix.app.ui.feed

import android.os.SystemClock
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto

/**
 * The player of one feed page: made through MediaCacheStore for the page's best playable URL while
 * the page is current, looping, drawn into the page's TextureView and released when the page goes.
 * A URL that fails hands over to the next candidate (FeedFullscreenPlayerListener). It plays while
 * active unless the user paused it.
 */
@Composable
internal fun rememberFeedPagePlayer(
    container: AppContainer,
    item: ProfileMediaItemDto,
    isCurrentPage: Boolean,
    active: Boolean,
    userPausedPlayback: MutableState<Boolean>,
    textureView: MutableState<TextureView?>,
    playerPlaying: MutableState<Boolean>,
    knownVideoAspectRatios: SnapshotStateMap<Int, Float>,
): ExoPlayer? {
    val context = LocalContext.current
    val openedAtMs = remember(item.id) { SystemClock.elapsedRealtime() }
    val candidates = remember(item.id, item.media) {
        // Blank or null URLs are dropped and the rest are ranked highest first, with a missing
        // resolution counting as 0. For example, resolutions 720, null and 1080 give the 1080 URL
        // first, then 720, then the unrated one.
        item.media.resolutions.filter { !it.url.isNullOrBlank() }.sortedByDescending { it.resolution ?: 0 }.mapNotNull { it.url }
    }
    val playableIndex = remember(item.id) { mutableStateOf(0) }
    val playerReady = remember(item.id) { mutableStateOf(false) }
    val playerReadyLogged = remember(item.id) { mutableStateOf(false) }
    val prepareStartedAtMs = remember(item.id) { mutableStateOf(0L) }
    val firstFrameLogged = remember(item.id) { mutableStateOf(false) }
    val showPreview = remember(item.id) { mutableStateOf(true) }
    // The frame starts at a ratio already known for this item, or at 9:16 portrait when none is
    // known.
    val aspectRatio = remember(item.id) { mutableStateOf(knownVideoAspectRatios[item.id] ?: (9f / 16f)) }
    // Once playableIndex passes the last candidate, url is null and no player is made.
    val url = candidates.getOrNull(playableIndex.value)
    // The player is keyed on url and isCurrentPage. Leaving the page yields null, which disposes
    // the old player, and a new candidate URL replaces the player.
    val player = remember(url, isCurrentPage) {
        if (!isCurrentPage || url == null) return@remember null
        runCatching { container.mediaCacheStore.createPlayer(context.applicationContext, url) }.getOrNull()
            ?.apply { repeatMode = Player.REPEAT_MODE_ONE }
    }
    DisposableEffect(player) {
        val listener = FeedFullscreenPlayerListener(
            item, openedAtMs, playerReady, playableIndex, playerReadyLogged, prepareStartedAtMs, playerPlaying, player,
            firstFrameLogged, showPreview, candidates, knownVideoAspectRatios, aspectRatio,
        )
        // playerPlaying is reset before the new player is attached, so the UI does not keep
        // showing the previous player as playing.
        playerPlaying.value = false
        player?.addListener(listener)
        // The start time is recorded just before prepare and reaches the listener through
        // prepareStartedAtMs.
        prepareStartedAtMs.value = SystemClock.elapsedRealtime()
        player?.prepare()
        ExoPlayerDisposable(player, listener, textureView)
    }
    LaunchedEffect(player, textureView.value) {
        textureView.value?.let { view -> player?.videoComponent?.setVideoTextureView(view) }
    }
    LaunchedEffect(player, active) {
        player?.playWhenReady = active && !userPausedPlayback.value
    }
    return player
}
