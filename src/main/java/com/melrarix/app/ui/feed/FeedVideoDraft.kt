/*
 * Holds a chosen video file with its display name, MIME type, dimensions, duration and rotation.
 */
package com.melrarix.app.ui.feed

import java.io.File

internal data class FeedVideoDraft(
    val sourceFile: File,
    val displayName: String,
    val sourceMimeType: String,
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val rotation: Int,
)
