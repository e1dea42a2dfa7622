package com.melrarix.app.feature.chats

// Frame callback that ignores the frame time; used only to wait for the next frame.
internal object NoOpFrameTimeCallback : (Long) -> Unit {
    /**
     * As a single shared object, no new callback is allocated per frame wait.
     */
    override fun invoke(frameTimeNanos: Long) = Unit
}
