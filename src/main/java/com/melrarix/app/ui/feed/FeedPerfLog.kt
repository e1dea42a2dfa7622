/*
 * Timing and URL-trimming helpers for feed performance logging; the d sink discards every message.
 */
package com.melrarix.app.ui.feed

import android.net.Uri
import android.os.SystemClock

internal object FeedPerfLog {
  private const val TAG = "MelrarixFeedPerf"

  fun now(): Long = SystemClock.elapsedRealtime()

  /**
   * Uses the monotonic elapsedRealtime clock and returns 0 if startedAtMs is later than now.
   */
  fun elapsedSince(startedAtMs: Long): Long = (now() - startedAtMs).coerceAtLeast(0L)

  fun shortUrl(raw: String?): String {
    val clean = raw?.trim().orEmpty()
    if (clean.isEmpty()) return "null"
    return runCatching {
      val parsed = Uri.parse(clean)
      val host = parsed.host.orEmpty()
      val path = parsed.encodedPath.orEmpty()
      val compact = when {
        host.isNotBlank() || path.isNotBlank() -> "$host$path"
        else -> clean
      }
      if (compact.length > 96) compact.take(96) else compact
    }.getOrElse {
      if (clean.length > 96) clean.take(96) else clean
    }
  }

  /** Logging is disabled; messages are discarded. */
  fun d(message: String) {
  }
}
