package com.melrarix.app.feature.chats

import androidx.compose.runtime.withFrameNanos

// Waits for the next frame, then reports the source as no longer hidden.
internal suspend fun hideSourceAfterFrame(onSourceHiddenChange: (Boolean) -> Unit) {
    withFrameNanos(NoOpFrameTimeCallback)
    // Reached only after the frame arrives; cancellation while waiting skips this call.
    onSourceHiddenChange(false)
}
