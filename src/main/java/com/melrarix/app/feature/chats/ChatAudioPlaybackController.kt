/*
 * Plays one chat audio URL at a time through a single MediaPlayer and exposes its state as Compose
 * state that the UI reads. toggle and seekToFraction act on the current player when the URL
 * matches and one exists; otherwise they go through play. play releases any earlier player,
 * prepares the new one asynchronously, and the prepared listener starts playback and begins a 120
 * ms position poll on the main-thread handler. release resets every field and also runs when the
 * player reports an error.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melrarix.app.core.media.buildMelrarixMediaHeaders
import com.melrarix.app.core.media.shouldAttachMelrarixMediaHeaders
import com.melrarix.app.core.session.SessionStore
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.math.roundToInt

internal class ChatAudioPlaybackController(context: Context) {
    private val appContext = context.applicationContext
    private val sessionStore = SessionStore(appContext)
    private val handler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    // Seek requested before the player was prepared; applied once preparation completes.
    private var pendingSeekFraction: Float? = null
    // True once the current player has finished preparing and can be started.
    private var isPrepared = false

    /**
     * Non-null only while a player exists for this URL; release sets it back to null.
     */
    var activeUrl by mutableStateOf<String?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var currentPositionMs by mutableLongStateOf(0L)
        private set
    var durationMs by mutableLongStateOf(0L)
        private set
    var progressFraction by mutableFloatStateOf(0f)
        private set

    // Polls the player position while playing and reschedules itself.
    private val progressRunnable = object : Runnable {
        override fun run() {
            val player = mediaPlayer ?: return
            currentPositionMs = player.currentPosition.toLong().coerceAtLeast(0L)
            // The floor of 1 avoids dividing by zero while the duration is still unknown.
            val total = durationMs.coerceAtLeast(1L)
            progressFraction = (currentPositionMs.toFloat() / total.toFloat()).coerceIn(0f, 1f)
            if (isPlaying) {
                handler.postDelayed(this, 120L)
            }
        }
    }

    fun toggle(url: String, fallbackDurationSec: Int) {
        // A matching URL with a live player flips between pause and resume; any other case builds
        // a new player.
        if (activeUrl == url && mediaPlayer != null) {
            if (isPlaying) pause() else resume()
        } else {
            play(url, fallbackDurationSec)
        }
    }

    fun seekToFraction(url: String, fraction: Float, fallbackDurationSec: Int) {
        val normalized = fraction.coerceIn(0f, 1f)
        if (activeUrl == url && mediaPlayer != null) {
            // Uses the larger of the known and fallback durations, so with durationMs 0, a
            // fallback of 30 s and a fraction of 0.5 the target is 15000 ms.
            val target = (durationMs.coerceAtLeast(fallbackDurationSec.coerceAtLeast(0) * 1000L) * normalized)
                .roundToInt()
                .coerceAtLeast(0)
            mediaPlayer?.seekTo(target)
            currentPositionMs = target.toLong()
            progressFraction = normalized
        } else {
            pendingSeekFraction = normalized
            play(url, fallbackDurationSec)
        }
    }

    fun release() {
        // Captured before activeUrl is cleared so the release log can still name the URL.
        val releasedUrl = activeUrl
        handler.removeCallbacks(progressRunnable)
        // Listeners are detached before release so late callbacks from the old player cannot
        // change state that now belongs to a new one.
        mediaPlayer?.setOnPreparedListener(null)
        mediaPlayer?.setOnCompletionListener(null)
        mediaPlayer?.setOnErrorListener(null)
        mediaPlayer?.release()
        mediaPlayer = null
        activeUrl = null
        isPlaying = false
        currentPositionMs = 0L
        durationMs = 0L
        progressFraction = 0f
        pendingSeekFraction = null
        isPrepared = false
        if (releasedUrl != null) {
            ChatPerfLog.onAudioPlayerReleased(releasedUrl)
        }
    }

    private fun play(url: String, fallbackDurationSec: Int) {
        // Tears down any earlier player first, so only one MediaPlayer exists at a time.
        release()
        activeUrl = url
        // The fallback gives the progress math a duration before preparation reports the real one.
        durationMs = fallbackDurationSec.coerceAtLeast(0) * 1000L
        val player = MediaPlayer()
        mediaPlayer = player
        ChatPerfLog.onAudioPlayerCreated(url)
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        )
        val parsedUrl = url.toHttpUrlOrNull()
        // Session headers are attached only when the string parses as an HTTP URL and the header
        // check passes; other URIs are opened without headers.
        if (parsedUrl != null && shouldAttachMelrarixMediaHeaders(parsedUrl, sessionStore)) {
            player.setDataSource(appContext, Uri.parse(url), buildMelrarixMediaHeaders(sessionStore))
        } else {
            player.setDataSource(appContext, Uri.parse(url))
        }
        player.setOnPreparedListener { prepared ->
            ChatPerfLog.d("CHATPLAYER audio prepared url=${ChatPerfLog.shortUrl(url)} duration=${prepared.duration}")
            // maxOf keeps the fallback when the player reports a smaller or negative duration.
            durationMs = maxOf(durationMs, prepared.duration.toLong().coerceAtLeast(0L))
            pendingSeekFraction?.let { fraction ->
                val target = (durationMs * fraction).roundToInt().coerceAtLeast(0)
                prepared.seekTo(target)
                currentPositionMs = target.toLong()
                progressFraction = fraction
                pendingSeekFraction = null
            }
            isPrepared = true
            prepared.start()
            isPlaying = true
            ChatPerfLog.d("CHATPLAYER audio start url=${ChatPerfLog.shortUrl(url)}")
            // Removing any queued run before posting keeps a single poll loop alive.
            handler.removeCallbacks(progressRunnable)
            handler.post(progressRunnable)
        }
        player.setOnCompletionListener {
            isPlaying = false
            ChatPerfLog.d("CHATPLAYER audio completion url=${ChatPerfLog.shortUrl(url)}")
            // The player is kept after completion, so a later toggle on the same URL goes to
            // resume instead of creating a new player.
            currentPositionMs = 0L
            progressFraction = 0f
            handler.removeCallbacks(progressRunnable)
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener { _, _, _ ->
            release()
            true
        }
        // Returns at once; isPrepared stays false until the prepared listener runs.
        player.prepareAsync()
    }

    private fun pause() {
        mediaPlayer?.pause()
        isPlaying = false
        handler.removeCallbacks(progressRunnable)
    }

    private fun resume() {
        val player = mediaPlayer ?: return
        // Before preparation finishes resume does nothing, because the prepared listener starts
        // playback itself.
        if (!isPrepared) return
        player.start()
        isPlaying = true
        handler.removeCallbacks(progressRunnable)
        handler.post(progressRunnable)
    }
}
