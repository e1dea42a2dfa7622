/*
 * Logging helper for chat performance, covering monotonic timing, trimmed text and URL formatting,
 * and live counts of inline video, video-note and audio players. Each create or release hook
 * adjusts its counter and logs the new count with a heap summary. Creates and releases must be
 * paired for the counts to mean anything. Output goes through shouldEmitChatDebugLogs together
 * with the runtime chat-log setting.
 */
package com.melrarix.app.feature.chats

import android.os.SystemClock
import android.util.Log
import com.melrarix.app.core.settings.ChatDebugSettings
import java.util.concurrent.atomic.AtomicInteger

internal object ChatPerfLog {
    private const val TAG = "MelrarixChatPerf"
    /**
     * Atomic because hooks may run on different threads; each counter holds creates minus
     * releases.
     */
    private val activeInlineVideoPlayers = AtomicInteger(0)
    private val activeVideoNotePlayers = AtomicInteger(0)
    private val activeAudioPlayers = AtomicInteger(0)

    /**
     * elapsedRealtime is monotonic and keeps counting through deep sleep, so wall-clock changes
     * don't skew timings.
     */
    fun now(): Long = SystemClock.elapsedRealtime()

    /**
     * Clamped at zero, so a start time later than now gives 0 rather than a negative span.
     */
    fun elapsedSince(startedAtMs: Long): Long = (now() - startedAtMs).coerceAtLeast(0L)

    fun d(message: String) {
        if (!shouldEmitChatDebugLogs(false, ChatDebugSettings.areChatLogsEnabled())) return
        Log.d(TAG, message)
    }

    fun dMem(message: String) {
        if (!shouldEmitChatDebugLogs(false, ChatDebugSettings.areChatLogsEnabled())) return
        Log.d(TAG, "$message mem=${memSummary()}")
    }

    /**
     * Newlines become spaces so each call stays on one log line, and blank or null input yields
     * the literal text null. Longer text is cut at limit characters with no ellipsis.
     */
    fun shortText(raw: String?, limit: Int = 48): String {
        val normalized = raw?.trim().orEmpty().replace('\n', ' ')
        if (normalized.isEmpty()) return "null"
        return if (normalized.length <= limit) normalized else normalized.take(limit)
    }

    fun shortUrl(raw: String?, limit: Int = 80): String {
        val normalized = raw?.trim().orEmpty()
        if (normalized.isEmpty()) return "null"
        return if (normalized.length <= limit) normalized else normalized.take(limit)
    }

    fun onInlineVideoPlayerCreated(id: Int, url: String) {
        val active = activeInlineVideoPlayers.incrementAndGet()
        dMem("CHATPLAYER inline create id=$id active=$active url=${shortUrl(url)}")
    }

    fun onInlineVideoPlayerReleased(id: Int) {
        // The clamp only affects the logged number; an unmatched release still leaves the counter
        // itself at -1.
        val active = activeInlineVideoPlayers.decrementAndGet().coerceAtLeast(0)
        dMem("CHATPLAYER inline release id=$id active=$active")
    }

    fun onVideoNotePlayerCreated(messageId: Int, attachmentId: Int, url: String) {
        val active = activeVideoNotePlayers.incrementAndGet()
        dMem("CHATPLAYER videonote create msg=$messageId att=$attachmentId active=$active url=${shortUrl(url)}")
    }

    fun onVideoNotePlayerReleased(messageId: Int, attachmentId: Int) {
        val active = activeVideoNotePlayers.decrementAndGet().coerceAtLeast(0)
        dMem("CHATPLAYER videonote release msg=$messageId att=$attachmentId active=$active")
    }

    fun onAudioPlayerCreated(url: String) {
        val active = activeAudioPlayers.incrementAndGet()
        dMem("CHATPLAYER audio create active=$active url=${shortUrl(url)}")
    }

    fun onAudioPlayerReleased(url: String?) {
        val active = activeAudioPlayers.decrementAndGet().coerceAtLeast(0)
        dMem("CHATPLAYER audio release active=$active url=${shortUrl(url)}")
    }

    private fun memSummary(): String {
        val runtime = Runtime.getRuntime()
        // Used heap is total minus free, and each figure is truncated to whole MiB, e.g. 52.9 MiB
        // logs as 52.
        val usedMb = ((runtime.totalMemory() - runtime.freeMemory()) / (1024.0 * 1024.0)).toInt()
        val totalMb = (runtime.totalMemory() / (1024.0 * 1024.0)).toInt()
        val maxMb = (runtime.maxMemory() / (1024.0 * 1024.0)).toInt()
        return "${usedMb}/${totalMb}/${maxMb}MB"
    }
}
