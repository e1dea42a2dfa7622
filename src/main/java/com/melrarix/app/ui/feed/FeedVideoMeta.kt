/*
 * Groups a video's dimensions, duration and rotation; being private, it is visible only inside
 * this file.
 */
package com.melrarix.app.ui.feed

private data class FeedVideoMeta(
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val rotation: Int,
)
