/*
 * Pure rules for the viewer's playback-speed button and swipe-to-dismiss gesture.
 */
@file:JvmName("ChatMediaViewerBehaviorKt")

package com.melrarix.app.feature.chats

/**
 * Cycles 0.75, 1, 1.25, 1.5, 2, then back to 0.75; e.g. 1.0 is not below 0.99 but is below 1.24,
 * so it returns 1.25.
 */
internal fun nextChatMediaViewerPlaybackRate(current: Float): Float {
    return when {
        current < 0.99f -> 1f
        current < 1.24f -> 1.25f
        current < 1.49f -> 1.5f
        current < 1.99f -> 2f
        else -> 0.75f
    }
}

internal fun shouldDismissChatMediaViewer(dragY: Float, velocityY: Float): Boolean {
    return dragY > 120f || velocityY > 1200f
}
