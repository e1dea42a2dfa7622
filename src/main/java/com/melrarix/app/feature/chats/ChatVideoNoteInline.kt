/*
 * Renders a chat video note as a circular bubble that shows a poster image, creates a media player
 * only when needed and animates between a collapsed and an expanded diameter. VideoNoteBubble
 * picks a local download or a resolved remote URL as the source. Effects keyed on expansion,
 * autoplay visibility and pause state then drive that one player and its shared TextureView
 * through staged warm-up, playback and release. While the note is expanded and paused, the
 * progress ring turns touches into seek fractions using the geometry helpers at the end, which
 * measure a point's distance from the ring and its clockwise angle from the top.
 */
package com.melrarix.app.feature.chats

import android.view.TextureView
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.SeekParameters
import coil.compose.AsyncImage
import com.melrarix.app.core.media.ChatAttachmentDownloadStore
import com.melrarix.app.core.media.MediaCacheStore
import com.melrarix.app.core.media.resolveMelrarixMediaUrl
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.MessageAttachmentDto
import com.melrarix.app.core.session.SessionStore
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay

/**
 * An exact encode-profile match, ignoring case, wins first. Otherwise the check is a substring
 * match on the lowercased file name, storage key or URL. A null name or key becomes empty and
 * never matches.
 */
internal fun isVideoNoteAttachment(attachment: MessageAttachmentDto): Boolean {
    if (attachment.encodeProfile.equals("video_note_square_480", ignoreCase = true)) return true
    val fileName = attachment.fileName.orEmpty().lowercase()
    val storageKey = attachment.storageKey.orEmpty().lowercase()
    val url = attachment.url.lowercase()
    return fileName.contains("video-note") || fileName.contains("videonote") ||
        storageKey.contains("video-note") || storageKey.contains("videonote") ||
        url.contains("video-note") || url.contains("videonote")
}

/**
 * Uses the client id when there is one, else the server id. For example, message id 42 with no
 * client id and attachment 7 gives "server-42-video-note-7".
 */
internal fun videoNoteMessageKey(
    message: com.melrarix.app.core.model.ChatMessageDto,
    attachment: MessageAttachmentDto,
): String = (message.clientMessageId ?: "server-${message.id}") + "-video-note-" + attachment.id

/**
 * 54% of the screen width, clamped to 188..236dp. A 360dp screen gives 194.4dp, 320dp clamps up to
 * 188dp and 480dp clamps down to 236dp.
 */
internal fun collapsedVideoNoteDiameter(screenWidth: Dp): Dp {
    return (screenWidth * 0.54f).coerceIn(188.dp, 236.dp)
}

/**
 * Full width minus a 24dp margin, but never smaller than the collapsed size. A 360dp screen gives
 * 336dp, while a 200dp screen gives 176dp, which is lifted to the collapsed 188dp.
 */
internal fun expandedVideoNoteDiameter(screenWidth: Dp): Dp {
    val maxDiameterDp = screenWidth - 24.dp
    return maxDiameterDp.coerceAtLeast(collapsedVideoNoteDiameter(screenWidth))
}

@Composable
internal fun VideoNoteBubble(
    message: com.melrarix.app.core.model.ChatMessageDto,
    attachment: MessageAttachmentDto,
    isExpanded: Boolean,
    downloadStore: ChatAttachmentDownloadStore,
    autoplayVisible: Boolean,
    sideOffset: Float = 0f,
    overlay: (@Composable BoxScope.() -> Unit)? = null,
    onExpandChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val sessionStore = remember(context) { SessionStore(context.applicationContext) }
    // The live download state is preferred, and the store's stored local URI is the fallback.
    val localUri = downloadStore.stateFor(attachment).localUri ?: downloadStore.localUriFor(attachment)
    // A downloaded file always beats the remote URL, so the player switches to local playback once
    // a download lands.
    val videoUrl = remember(attachment.id, attachment.url, localUri) {
        localUri ?: resolveMelrarixMediaUrl(attachment.url, sessionStore)
    }
    // Poster precedence is the thumbnail first, then the remote video URL when nothing is
    // downloaded, and finally the local file.
    val posterUrl = remember(attachment.thumbnailUrl, attachment.url, localUri) {
        when {
            !attachment.thumbnailUrl.isNullOrBlank() -> resolveMelrarixMediaUrl(attachment.thumbnailUrl!!, sessionStore)
            localUri.isNullOrBlank() -> resolveMelrarixMediaUrl(attachment.url, sessionStore)
            else -> localUri
        }
    }
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.dp
    val collapsedDiameter = collapsedVideoNoteDiameter(screenWidthDp)
    val expandedDiameter = expandedVideoNoteDiameter(screenWidthDp)
    // The 220ms duration matches the delays used later for audio and progress controls, so both
    // wait for the grow animation to finish.
    val diameter by animateDpAsState(
        targetValue = if (isExpanded) expandedDiameter else collapsedDiameter,
        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
        label = "video-note-diameter",
    )
    // The side offset applies only while expanded, and collapsing animates it back to zero.
    val animatedSideOffset by animateFloatAsState(
        targetValue = if (isExpanded) sideOffset else 0f,
        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
        label = "video-note-horizontal-offset",
    )

    // Every playback flag is keyed on the message and attachment ids, so a composable reused for
    // another note starts from a clean state.
    var isPlaying by remember(message.id, attachment.id) { mutableStateOf(false) }
    var playerReady by remember(message.id, attachment.id) { mutableStateOf(false) }
    var manualPaused by remember(message.id, attachment.id) { mutableStateOf(false) }
    var progressControlsVisible by remember(message.id, attachment.id) { mutableStateOf(false) }
    var enableExpandedAudio by remember(message.id, attachment.id) { mutableStateOf(false) }
    var playbackProgress by remember(message.id, attachment.id) { mutableFloatStateOf(0f) }
    var preparedForNotes by remember(message.id, attachment.id) { mutableStateOf(false) }
    var warmPlaybackVisible by remember(message.id, attachment.id) { mutableStateOf(false) }
    var retainPlayer by remember(message.id, attachment.id) { mutableStateOf(false) }
    // Seeded from the attachment's seconds until the player reports a real duration. For example,
    // 12 gives 12000ms, and a negative value becomes 0.
    var playerDurationMs by remember(message.id, attachment.id) { mutableLongStateOf((attachment.durationSec ?: 0).coerceAtLeast(0) * 1000L) }
    // One TextureView per note, kept across player recreation and handed to each new player.
    val textureView = remember(message.id, attachment.id) {
        TextureView(context).apply {
            isOpaque = false
        }
    }
    // The delays are staggered by id modulo 3, so adjacent notes don't all start at once. For id 7
    // the remainder is 1, giving a prepare delay of 165ms and a warm-up delay of 540ms.
    val autoplayPrepareDelayMs = 140L + ((attachment.id.absoluteValue % 3) * 25L)
    val autoplayWarmupDelayMs = remember(message.id, attachment.id) {
        500L + ((attachment.id.absoluteValue % 3) * 40L)
    }
    val playerTargetVisible = isExpanded || warmPlaybackVisible
    // The player exists only for a non-blank source and while the note is expanded, prepared for
    // autoplay, or still within its retention window.
    val shouldHydratePlayer = videoUrl.isNotBlank() && (isExpanded || preparedForNotes || retainPlayer)
    // A change to the source or to the hydrate flag builds a new player, or yields null. Creation
    // failures also become null, so the bubble then shows only the poster.
    val player = remember(videoUrl, shouldHydratePlayer) {
        if (!shouldHydratePlayer) {
            null
        } else {
            runCatching {
                MediaCacheStore.from(context.applicationContext).createPlayer(
                    context.applicationContext,
                    videoUrl,
                )
            }.getOrNull()
        }
    }

    // Only the collapsed glyph uses this value. After collapsing from a paused expanded state, it
    // shrinks from 1 to 0.84 over 180ms.
    val collapsedPlayScale by animateFloatAsState(
        targetValue = if (isExpanded && manualPaused) 1f else 0.84f,
        animationSpec = tween(durationMillis = 180),
        label = "video-note-play-scale",
    )
    // Wires up each new player once. It reads the current audio and visibility flags only to set
    // the initial state; the effects below keep them in sync afterwards. On dispose, the player,
    // view and listener are passed to disposeVideoNotePlayer when the player changes or the bubble
    // leaves composition.
    DisposableEffect(player) {
        if (player == null) return@DisposableEffect EmptyVideoNoteDisposable()
        ChatPerfLog.onVideoNotePlayerCreated(message.id, attachment.id, videoUrl)
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // The duration is stored only once the player is ready and reports a positive
                // value, because an unknown duration is reported as a negative constant.
                if (playbackState == Player.STATE_READY && player.duration > 0L) {
                    playerDurationMs = player.duration
                }
            }

            // The first rendered frame reveals the TextureView; until then the poster shows
            // through.
            override fun onRenderedFirstFrame() {
                playerReady = true
            }
        }
        // Notes loop endlessly. Seeks snap to the nearest sync frame, which keeps ring scrubbing
        // responsive.
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !enableExpandedAudio)
            .build()
        player.addListener(listener)
        player.prepare()
        if (warmPlaybackVisible || isExpanded) {
            player.playWhenReady = true
            player.play()
        } else {
            player.playWhenReady = false
            player.pause()
        }
        onDispose {
            disposeVideoNotePlayer(
                player = player,
                textureView = textureView,
                listener = listener,
                message = message,
                attachment = attachment,
            )
        }
    }
    // Audio is switched on 220ms after expanding, once the grow animation ends. Collapsing mutes
    // at once, and collapsing mid-delay cancels the pending unmute.
    LaunchedEffect(isExpanded) {
        if (!isExpanded) {
            enableExpandedAudio = false
            return@LaunchedEffect
        }
        delay(220L)
        enableExpandedAudio = true
    }
    // Track parameters are rewritten only when the audio-disabled state actually differs, which
    // avoids needless track reselection.
    LaunchedEffect(player, enableExpandedAudio) {
        val activePlayer = player ?: return@LaunchedEffect
        val desiredDisableAudio = !enableExpandedAudio
        if (activePlayer.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO) != desiredDisableAudio) {
            activePlayer.trackSelectionParameters = activePlayer.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, desiredDisableAudio)
                .build()
        }
    }
    // Autoplay is staged: the player is prepared after the short delay, and playback becomes
    // visible after the longer one. For id 7 that is 165ms, then 705ms. Leaving visibility cancels
    // the pending delays and resets both flags.
    LaunchedEffect(autoplayVisible) {
        if (!autoplayVisible) {
            preparedForNotes = false
            warmPlaybackVisible = false
            return@LaunchedEffect
        }
        delay(autoplayPrepareDelayMs)
        preparedForNotes = true
        delay(autoplayWarmupDelayMs)
        warmPlaybackVisible = true
    }
    // When the player stops being a visible target, it is released only after 320ms. A quick
    // return restarts this effect and cancels the pending release, so the player is not rebuilt.
    LaunchedEffect(videoUrl, playerTargetVisible) {
        if (videoUrl.isBlank()) {
            retainPlayer = false
            return@LaunchedEffect
        }
        if (playerTargetVisible) {
            retainPlayer = true
        } else {
            delay(320L)
            if (!playerTargetVisible) {
                retainPlayer = false
            }
        }
    }
    // Runs again for each new player, so every player renders into the same view.
    LaunchedEffect(player, textureView) {
        if (player == null) return@LaunchedEffect
        ChatPerfLog.d("CHATPLAYER videonote attach msg=${message.id} att=${attachment.id}")
        // The preview surface is a non-opaque TextureView so the note has no square backing.
        player.videoComponent?.setVideoTextureView(textureView)
    }

    // Progress controls appear 220ms after expanding unless the user has paused by then.
    // Collapsing hides them and clears the manual pause.
    LaunchedEffect(isExpanded) {
        if (!isExpanded) {
            progressControlsVisible = false
            manualPaused = false
            return@LaunchedEffect
        }
        progressControlsVisible = false
        delay(220L)
        if (isExpanded && !manualPaused) {
            progressControlsVisible = true
        }
    }

    // Pausing while expanded shows the ring at once, without the expand delay.
    LaunchedEffect(manualPaused, isExpanded) {
        if (isExpanded && manualPaused) {
            progressControlsVisible = true
        }
    }

    // Set by a collapsed tap and consumed by the playback effect below.
    var restartFromBeginningOnNextExpand by remember(message.id, attachment.id) { mutableStateOf(false) }

    // Checks run in order. If the note is neither expanded nor warm, playback pauses. If it is
    // expanded with the restart flag, the flag clears, playback seeks to 0 and plays; clearing the
    // key re-runs this effect, which then takes the normal branch. Otherwise the manual pause
    // decides between pause and play.
    LaunchedEffect(player, isExpanded, manualPaused, warmPlaybackVisible, restartFromBeginningOnNextExpand) {
        val activePlayer = player ?: return@LaunchedEffect
        ChatPerfLog.d("CHATPLAYER videonote autoplay msg=${message.id} att=${attachment.id} expanded=$isExpanded settled=$warmPlaybackVisible paused=$manualPaused")
        if (!isExpanded && !warmPlaybackVisible) {
            activePlayer.playWhenReady = false
            activePlayer.pause()
            return@LaunchedEffect
        }
        if (isExpanded && restartFromBeginningOnNextExpand) {
            restartFromBeginningOnNextExpand = false
            playbackProgress = 0f
            activePlayer.seekTo(0L)
            activePlayer.playWhenReady = true
            activePlayer.play()
            return@LaunchedEffect
        }
        if (manualPaused && isExpanded) {
            activePlayer.pause()
        } else {
            activePlayer.playWhenReady = true
            activePlayer.play()
        }
    }
    // Polls the position while expanded or warm, and restarts when those keys or the player
    // change. For example, 4500ms of 12000ms gives 0.375. It polls every 33ms while playing or
    // paused for a smooth ring, and every 90ms otherwise.
    LaunchedEffect(player, isExpanded, warmPlaybackVisible) {
        val activePlayer = player ?: return@LaunchedEffect
        while (isExpanded || warmPlaybackVisible) {
            // Falls back to the seeded duration while the player still reports an unknown one.
            val actualDurationMs = activePlayer.duration.takeIf { it > 0L } ?: playerDurationMs
            val position = activePlayer.currentPosition.coerceAtLeast(0L)
            playerDurationMs = actualDurationMs
            playbackProgress = if (actualDurationMs > 0L) {
                (position.toFloat() / actualDurationMs.toFloat()).coerceIn(0f, 1f)
            } else {
                0f
            }
            delay(if (isPlaying || manualPaused) 33L else 90L)
        }
    }

    // A tap on a collapsed note requests expansion with a restart. On an expanded note, it
    // collapses when there is no player, pauses when playing, and otherwise resumes.
    fun togglePlayback() {
        if (!isExpanded) {
            // Collapsed tap expands the note; playback restarts from the beginning once expanded.
            restartFromBeginningOnNextExpand = true
            onExpandChange(true)
            manualPaused = false
        } else {
            if (player == null) {
                onExpandChange(false)
            } else if (isPlaying) {
                manualPaused = true
                player.pause()
            } else {
                manualPaused = false
                player.playWhenReady = true
                player.play()
            }
        }
    }
    // Children stack in order: poster, video surface, progress ring, glyph, close button and
    // overlay, with later ones drawn on top. The circular clip masks the square video frame.
    Box(
        modifier = modifier
            .size(diameter)
            .offset { IntOffset(animatedSideOffset.roundToInt(), y = 0) }
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.12f))
            .clickable(onClick = ::togglePlayback),
    ) {
        AsyncImage(
            model = posterUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The surface stays fully transparent until the first frame renders, so the poster covers
        // the startup.
        if (player != null) {
            AndroidView(
                factory = { textureView },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    view.alpha = if (playerReady) 1f else 0f
                },
            )
        }
        // A seek needs a known duration. For example, fraction 0.25 of 12000ms seeks to 3000ms.
        // The progress is set right away so the ring follows the finger before the next poll.
        if (isExpanded && progressControlsVisible) {
            VideoNoteProgressRing(
                fraction = playbackProgress,
                pausedUiActive = manualPaused,
                onSeekFraction = { fractionValue ->
                    val activePlayer = player ?: return@VideoNoteProgressRing
                    val durationMs = playerDurationMs.takeIf { it > 0L } ?: return@VideoNoteProgressRing
                    val safeFraction = fractionValue.coerceIn(0f, 1f)
                    val targetPositionMs = (safeFraction * durationMs).roundToInt().toLong()
                    playbackProgress = safeFraction
                    activePlayer.seekTo(targetPositionMs)
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // When expanded, the play glyph appears only after a manual pause. When collapsed, it
        // appears only when autoplay is off-screen and nothing is playing.
        val shouldDrawPlayPauseGlyph = if (isExpanded) manualPaused else (!autoplayVisible && !isPlaying)
        if (shouldDrawPlayPauseGlyph) {
            Icon(
                imageVector = Icons.Rounded.PlayArrow,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(if (isExpanded) 96.dp else 30.dp)
                    .offset { IntOffset(if (isExpanded) 4 else 1, y = 0) }
                    .graphicsLayer {
                        val finalScale = if (isExpanded) 1f else collapsedPlayScale
                        scaleX = finalScale
                        scaleY = finalScale
                        alpha = if (isExpanded) 0.98f else 1f
                    },
                tint = Color.White,
            )
        }
        if (isExpanded) {
            IconButton(
                onClick = { onExpandChange(false) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .size(30.dp),
            ) {
                VideoNoteCloseContent()
            }
        }
        // Caller-provided content is pinned to the bottom-right, inside the clip.
        if (overlay != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
            ) {
                overlay()
            }
        }
    }
}

/**
 * Draws progress clockwise from the top. Only the paused state adds the background track and knob,
 * moves the ring further in, and accepts seek drags.
 */
@Composable
private fun VideoNoteProgressRing(
    fraction: Float,
    pausedUiActive: Boolean,
    onSeekFraction: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val strokeWidth = if (pausedUiActive) 7.dp else 6.dp
    val inset = if (pausedUiActive) 16.dp else 8.dp
    // The touch target around the ring is wider than the visible stroke.
    val seekTouchSlop = 18.dp
    Box(
        modifier = modifier.pointerInput(pausedUiActive) {
            if (!pausedUiActive) return@pointerInput
            awaitEachGesture {
                val insetPx = inset.toPx()
                val seekTouchSlopPx = seekTouchSlop.toPx()
                val ringSize = size.toSize()
                // A touch outside the band around the ring is left unconsumed, so the bubble still
                // toggles playback. A touch inside the band is consumed, so the surrounding
                // clickable doesn't treat it as a tap.
                val down = awaitFirstDown(requireUnconsumed = false)
                if (!isPointNearVideoNoteRing(down.position, ringSize, insetPx, seekTouchSlopPx)) return@awaitEachGesture
                down.consume()
                onSeekFraction(progressForVideoNoteRing(down.position, ringSize, insetPx))
                // Follows the same pointer until it lifts or vanishes, seeking on every move.
                while (true) {
                    val moveEvent = awaitPointerEvent()
                    val change = moveEvent.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) {
                        change.consume()
                        break
                    }
                    change.consume()
                    onSeekFraction(progressForVideoNoteRing(change.position, ringSize, insetPx))
                }
            }
        }
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val insetPx = inset.toPx()
            val strokePx = strokeWidth.toPx()
            val arcSize = Size(
                width = size.width - (insetPx * 2f),
                height = size.height - (insetPx * 2f),
            )
            // A bubble smaller than twice the inset has no room for a ring.
            if (arcSize.width <= 0f || arcSize.height <= 0f) return@Canvas
            if (pausedUiActive) {
                drawArc(
                    color = Color.White.copy(alpha = 0.18f),
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(insetPx, insetPx),
                    size = arcSize,
                    style = Stroke(width = strokePx, cap = StrokeCap.Round),
                )
            }
            // The sweep is the fraction of a full turn, so 0.5 gives a 180 degree half ring ending
            // at the bottom.
            drawArc(
                color = Color.White.copy(alpha = 0.92f),
                startAngle = -90f,
                sweepAngle = fraction.coerceIn(0f, 1f) * 360f,
                useCenter = false,
                topLeft = Offset(insetPx, insetPx),
                size = arcSize,
                style = Stroke(width = strokePx, cap = StrokeCap.Round),
            )
            if (pausedUiActive) {
                val radius = arcSize.minDimension / 2f
                val center = Offset(size.width / 2f, size.height / 2f)
                // The knob angle starts at minus a quarter turn, which is the top in screen
                // coordinates where y points down. For example, fraction 0.25 gives 0 rad, placing
                // the knob at the right edge.
                val knobAngle = (-PI / 2.0) + (fraction.coerceIn(0f, 1f) * PI.toFloat() * 2f)
                val knobOffset = Offset(
                    x = (center.x + cos(knobAngle) * radius).toFloat(),
                    y = (center.y + sin(knobAngle) * radius).toFloat(),
                )
                // Small knob on the stroke marks the current position.
                drawCircle(
                    color = Color.White,
                    radius = 7.dp.toPx(),
                    center = knobOffset,
                )
            }
        }
    }
}

/**
 * Checks whether a touch lies within the slack band around the drawn ring. On a 300x300 box with
 * inset 16, the radius is 134 around (150,150). A point at (150,20) is 130 away, and |130−134| = 4
 * ≤ 18 counts as a hit. A tap at the center misses by 134.
 */
internal fun isPointNearVideoNoteRing(
    point: Offset,
    size: Size,
    insetPx: Float,
    slackPx: Float,
): Boolean {
    // A size too small for a ring rejects every point.
    if (size.width <= insetPx * 2f || size.height <= insetPx * 2f) return false
    val center = Offset(size.width / 2f, size.height / 2f)
    val radius = (min(size.width - insetPx * 2f, size.height - insetPx * 2f)) / 2f
    val dx = point.x - center.x
    val dy = point.y - center.y
    val distance = sqrt(dx * dx + dy * dy)
    return abs(distance - radius) <= slackPx
}

/**
 * Turns a touch into a clockwise fraction from the top, ignoring its distance from the center.
 * atan2 grows clockwise because y points down, and adding a quarter turn moves zero to the top. A
 * point straight left of center gives π + π/2, which is 0.75. Just left of the top, the negative
 * result wraps by 2π to near 1.
 */
internal fun progressForVideoNoteRing(
    point: Offset,
    size: Size,
    insetPx: Float,
): Float {
    // The inset only guards against a degenerate size here; it doesn't affect the angle.
    if (size.width <= insetPx * 2f || size.height <= insetPx * 2f) return 0f
    val center = Offset(size.width / 2f, size.height / 2f)
    val dx = point.x - center.x
    val dy = point.y - center.y
    var angle = atan2(dy, dx) + (PI / 2f).toFloat()
    if (angle < 0f) angle += (PI * 2f).toFloat()
    return (angle / (PI * 2f).toFloat()).coerceIn(0f, 1f)
}
