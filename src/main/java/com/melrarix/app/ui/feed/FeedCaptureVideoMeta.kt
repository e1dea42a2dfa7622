package com.melrarix.app.ui.feed

/**
 * durationMs is a Long, so values above Int range still fit.
 */
internal data class FeedCaptureVideoMeta(
    val durationMs: Long,
    val rotation: Int,
)
