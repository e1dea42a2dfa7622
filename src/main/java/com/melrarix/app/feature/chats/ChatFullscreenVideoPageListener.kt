/*
 * Turns Media3 player callbacks into three Compose states, so the video page recomposes when
 * playback starts or stops.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal fun chatFullscreenVideoPageListener(
    isPlaying: MutableState<Boolean>,
    showPoster: MutableState<Boolean>,
    videoContentReady: MutableState<Boolean>,
) = object : Player.Listener {
    override fun onIsPlayingChanged(newIsPlaying: Boolean) {
        isPlaying.value = newIsPlaying
    }

    // The poster hides and the content-ready flag sets together, only once a real frame is drawn.
    override fun onRenderedFirstFrame() {
        showPoster.value = false
        videoContentReady.value = true
    }
}
