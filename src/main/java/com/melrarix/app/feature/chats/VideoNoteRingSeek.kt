/*
 * Turns a press and drag on a video note's ring into seek fractions through
 * progressForVideoNoteRing. Presses away from the ring are ignored.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Dp

private suspend fun AwaitPointerEventScope.awaitVideoNoteRingSeek(
    inset: Dp,
    slack: Dp,
    onSeekFraction: (Float) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val insetPx = inset.toPx()
    val slackPx = slack.toPx()
    val ringSize = Size(size.width.toFloat(), size.height.toFloat())
    // Presses not near the ring return unconsumed, leaving them to other gesture handlers.
    if (!isPointNearVideoNoteRing(down.position, ringSize, insetPx, slackPx)) return

    down.consume()
    onSeekFraction(progressForVideoNoteRing(down.position, ringSize, insetPx))
    // The press position seeks at once, then each move seeks again and is consumed, so dragging
    // scrubs continuously.
    drag(down.id) { change ->
        onSeekFraction(progressForVideoNoteRing(change.position, ringSize, insetPx))
        change.consume()
    }
}
