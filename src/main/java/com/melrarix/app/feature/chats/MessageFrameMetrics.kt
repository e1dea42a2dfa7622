package com.melrarix.app.feature.chats

/**
 * A message's vertical extent in root coordinates, recorded while it can be a jump or action
 * target.
 */
internal data class MessageFrameMetrics(
    val top: Float,
    val bottom: Float,
    val height: Float,
)
