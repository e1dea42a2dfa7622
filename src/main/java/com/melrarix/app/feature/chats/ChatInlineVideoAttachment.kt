/*
 * Shows an inline chat video as a poster image with a muted, looping player drawn over it, and
 * keeps the two aligned by one aspect ratio. Three remembered values are shared by the effects and
 * the layout: the TextureView, the ready flag and the aspect. The player listener writes the ready
 * flag and the aspect, and the layout reads both to fade in and transform the view. A new aspect
 * also recomputes the poster size, which rebuilds the image request. For each new player, setup
 * and release run in a DisposableEffect, surface attachment runs in one LaunchedEffect, and play
 * or pause runs in another.
 */
package com.melrarix.app.feature.chats

import android.view.TextureView
import androidx.annotation.OptIn
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import com.melrarix.app.core.media.MediaCacheStore
import com.melrarix.app.core.media.resolveMelrarixMediaUrl
import com.melrarix.app.core.model.MessageAttachmentDto
import com.melrarix.app.core.session.SessionStore

/**
 * Inline video message: Coil poster (thumbnail when present, otherwise the playback URL) with a muted,
 * looping ExoPlayer on a [TextureView] on top, shown once [Player.Listener.onPlaybackStateChanged] reports ready.
 * The player only exists while [autoplayVisible] is true and the playback URL is not blank.
 */
@OptIn(UnstableApi::class)
@Composable
fun ChatInlineVideoAttachment(
    attachment: MessageAttachmentDto,
    localPlaybackUrl: String,
    autoplayVisible: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val store = remember(context) { SessionStore(context.applicationContext) }
    val localUrlStable = remember(localPlaybackUrl) { localPlaybackUrl }
    val thumbUrl = attachment.thumbnailUrl
    // When the thumbnail is null or blank, the playback URL itself is given to Coil as the poster
    // source.
    val thumbRaw = remember(localPlaybackUrl, thumbUrl) {
        if (!thumbUrl.isNullOrBlank()) resolveMelrarixMediaUrl(thumbUrl, store) else localPlaybackUrl
    }

    // One view per attachment id, kept across recompositions and player replacements, so the
    // AndroidView factory keeps returning this same view.
    val surface = remember(attachment.id) {
        TextureView(context).apply { isOpaque = false }
    }
    val playerReady = remember(attachment.id) { mutableStateOf(false) }
    // The aspect is seeded only when both declared dimensions are positive, for example 1080x1920
    // gives 0.5625. Otherwise it stays null until the player reports a video size.
    val declaredAspect = remember(attachment.id) {
        var settled: Float? = null
        val w = attachment.width?.takeIf { it > 0 }
        val h = attachment.height?.takeIf { it > 0 }
        if (w != null && h != null) settled = w.toFloat() / h.toFloat()
        mutableStateOf<Float?>(settled)
    }
    val effectiveAspect = declaredAspect.value
    // This is keyed on the aspect, so a size reported by the player also resizes the poster
    // request. A null aspect uses the 0.5625 default against the 960 px base width.
    val stablePx = remember(attachment.id, effectiveAspect) {
        val vw = 960f
        val ar = effectiveAspect
        when {
            ar != null -> computeChatMediaPreviewSizePx(vw, ar, useBlurredWideCanvas = false)
            else -> computeChatMediaPreviewSizePx(vw, 0.5625f, useBlurredWideCanvas = false)
        }
    }
    val poster = remember(context, thumbRaw, stablePx) {
        ImageRequest.Builder(context)
            .data(thumbRaw)
            .size(stablePx.width, stablePx.height)
            .precision(Precision.INEXACT)
            .crossfade(false)
            .build()
    }

    val autoplayPlayable =
        autoplayVisible && localUrlStable.isNotBlank()
    // When the view stops being visible, the key changes and this yields null, so the
    // DisposableEffect below releases the old player.
    val exoPlayer =
        remember(localUrlStable, autoplayPlayable) {
            if (!autoplayPlayable) return@remember null
            // Any exception from player creation becomes null, which leaves only the poster on
            // screen.
            runCatching {
                MediaCacheStore.from(context.applicationContext)
                    .createPlayer(context.applicationContext, localUrlStable)
            }.getOrNull()
        }

    // The effect is keyed on the player instance, so each player is set up once and released when
    // it is replaced or this composable leaves.
    DisposableEffect(exoPlayer) {
        if (exoPlayer == null) return@DisposableEffect onDispose { }
        ChatPerfLog.onInlineVideoPlayerCreated(attachment.id, localUrlStable)
        val listener =
            object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Any state other than READY, such as buffering, hides the video again so the
                    // poster shows through.
                    playerReady.value = playbackState == Player.STATE_READY
                    ChatPerfLog.d(
                        "CHATPLAYER inline state id=${attachment.id} state=$playbackState ready=${playerReady.value}",
                    )
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    if (videoSize.width <= 0 || videoSize.height <= 0) return
                    val displayAspect = run {
                        // With 90 or 270 degrees of unapplied rotation the sides swap, for example
                        // 1920x1080 gives 1080/1920 = 0.5625.
                        val rotatedSwaps =
                            videoSize.unappliedRotationDegrees == 90 || videoSize.unappliedRotationDegrees == 270
                        if (rotatedSwaps) videoSize.height.toFloat() / videoSize.width.toFloat()
                        else videoSize.width.toFloat() / videoSize.height.toFloat()
                    }.takeIf { f -> f.isFinite() && f > 0.01f }
                    if (displayAspect != null) {
                        // The new aspect is written to state, which triggers recomposition. The
                        // transform is applied right away using the view's current size.
                        declaredAspect.value = displayAspect
                        applyInlineVideoFillTransform(surface, displayAspect, surface.width.toFloat(), surface.height.toFloat())
                    }
                }
            }
        exoPlayer.volume = 0f
        exoPlayer.repeatMode = Player.REPEAT_MODE_ONE
        exoPlayer.playWhenReady = autoplayVisible
        exoPlayer.addListener(listener)
        exoPlayer.prepare()
        if (autoplayVisible) exoPlayer.play() else exoPlayer.pause()
        onDispose {
            // The surface outlives the player, so it is detached before the player is released.
            exoPlayer.videoComponent?.clearVideoTextureView(surface)
            exoPlayer.removeListener(listener)
            exoPlayer.release()
            ChatPerfLog.onInlineVideoPlayerReleased(attachment.id)
        }
    }

    // Because the surface is remembered by attachment id, each new player is attached to the same
    // view.
    LaunchedEffect(exoPlayer, surface) {
        if (exoPlayer == null) return@LaunchedEffect
        ChatPerfLog.d("CHATPLAYER inline attach id=${attachment.id}")
        exoPlayer.videoComponent?.setVideoTextureView(surface)
    }

    // This also runs once when a player is created, so the play call made during setup is
    // repeated.
    LaunchedEffect(exoPlayer, autoplayVisible) {
        if (exoPlayer == null) return@LaunchedEffect
        ChatPerfLog.d("CHATPLAYER inline autoplay id=${attachment.id} visible=$autoplayVisible")
        exoPlayer.playWhenReady = autoplayVisible
        if (autoplayVisible) {
            exoPlayer.play()
        } else {
            exoPlayer.pause()
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The poster is always drawn and sits below the video view.
        AsyncImage(
            model = poster,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        if (exoPlayer != null) {
            // The update block reads the ready flag and the aspect state, so it re-runs when
            // either changes. That is how alpha and the transform follow the listener.
            AndroidView(
                factory = { surface },
                modifier = Modifier.fillMaxSize(),
                update = { tv ->
                    tv.alpha = if (playerReady.value) 1f else 0f
                    applyInlineVideoFillTransform(tv, declaredAspect.value, tv.width.toFloat(), tv.height.toFloat())
                },
            )
        }
    }
}
