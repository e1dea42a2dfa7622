/*
 * Turns a mostly vertical drag on an unzoomed avatar into a drag-to-dismiss gesture, working only
 * through state holders the caller owns. onDrag builds up a downward offset, onDragEnd either
 * commits the dismissal or snaps the offset back to 0, and onDragCancel resets it. Every handler
 * is skipped once scale goes above 1.02, so drags at higher zoom leave this state untouched.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun PointerInputScope.detectProfileAvatarDismissDrag(
    scope: CoroutineScope,
    scale: MutableState<Float>,
    isDismissing: MutableState<Boolean>,
    isDraggingToDismiss: MutableState<Boolean>,
    dismissOffsetY: MutableState<Float>,
    onDismiss: () -> Unit
) {
    detectDragGestures(
        onDragEnd = {
            if (scale.value <= 1.02f && !isDismissing.value) {
                isDraggingToDismiss.value = false
                // Dismiss once dragged past the threshold, otherwise snap back.
                val shouldDismiss = dismissOffsetY.value > 180f
                if (shouldDismiss) {
                    isDismissing.value = true
                    // The large offset is set before the 220 ms delay, so the dismissal shows
                    // before onDismiss runs, and isDismissing blocks further drags in the
                    // meantime.
                    dismissOffsetY.value = 2_200f
                    scope.launch {
                        delay(220)
                        onDismiss()
                    }
                } else {
                    dismissOffsetY.value = 0f
                }
            }
        },
        onDragCancel = {
            if (scale.value <= 1.02f) {
                isDraggingToDismiss.value = false
                dismissOffsetY.value = 0f
            }
        },
        onDrag = { change: PointerInputChange, dragAmount ->
            if (scale.value <= 1.02f && !isDismissing.value) {
                // Only start a dismiss drag for mostly vertical movement.
                val isVertical = abs(dragAmount.y) >= abs(dragAmount.x) * 0.75f
                // Only the first move of a drag must pass the vertical test. For example, dy 3 and
                // dx 5 gives 3 >= 3.75, which is false, so that move is ignored. After a drag has
                // started, later sideways moves still count.
                if (!isDraggingToDismiss.value && !isVertical) return@detectDragGestures
                isDraggingToDismiss.value = true
                // The offset is clamped at 0, so an upward drag cannot go below the start. For
                // example, a drag of 40 followed by -60 gives 0, not -20.
                val next = (dismissOffsetY.value + dragAmount.y).coerceAtLeast(0f)
                dismissOffsetY.value = next
                // Consuming the change keeps other pointer handlers from also acting on this
                // movement.
                change.consume()
            }
        }
    )
}
