package com.melrarix.app.ui.feed

/** Playback cycle state: number of log entries and whether the end was reached. */
private data class FeedPlaybackCycle(
  val logCount: Int = 0,
  val sawEnd: Boolean = false,
)
