package com.melrarix.app.ui.feed

/**
 * This class is private to this file. durationMs is a Long, so values above Int range still fit.
 */
private data class FeedCaptureVideoMeta(
    val durationMs: Long,
    val rotation: Int,
)
