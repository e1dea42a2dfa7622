/*
 * Turns mostly vertical drags on an unzoomed avatar into a downward dismiss offset, then on
 * release either commits the dismissal or snaps back. All state lives in the caller's MutableState
 * holders. onDrag builds up dismissOffsetY and sets isDraggingToDismiss. onDragEnd reads the
 * offset to decide the outcome. Once isDismissing is set, further drag handling stops.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

// Swipe-to-dismiss only applies while the avatar is not zoomed in.
internal suspend fun PointerInputScope.detectAvatarDrag(
    coroutineScope: CoroutineScope,
    scale: MutableState<Float>,
    isDismissing: MutableState<Boolean>,
    isDraggingToDismiss: MutableState<Boolean>,
    dismissOffsetY: MutableState<Float>,
    onDismiss: () -> Unit
) {
    detectDragGestures(
        onDrag = { change, dragAmount ->
            if (scale.value > 1.02f || isDismissing.value) {
                // When zoomed past 1.02 or already dismissing, the change is left unconsumed for
                // other handlers.
                return@detectDragGestures
            }
            if (!isDraggingToDismiss.value && abs(dragAmount.y) < abs(dragAmount.x) * 0.75f) {
                // Before a dismiss drag starts, movement must lean vertical: dx=10, dy=7 falls
                // below 7.5 and is ignored; once started, any direction continues.
                return@detectDragGestures
            }
            isDraggingToDismiss.value = true
            dismissOffsetY.value = (dismissOffsetY.value + dragAmount.y).coerceAtLeast(0f)
            change.consume()
        },
        onDragEnd = {
            if (scale.value > 1.02f || isDismissing.value) {
                return@detectDragGestures
            }

            isDraggingToDismiss.value = false
            if (dismissOffsetY.value > 180f) {
                // Past 180 pixels of downward travel, lock the state and push the avatar far
                // off-screen before the delayed callback.
                isDismissing.value = true
                dismissOffsetY.value = 2200f
                coroutineScope.launch {
                    avatarDismissDelay(onDismiss)
                }
            } else {
                // Below the threshold, snap back to rest.
                dismissOffsetY.value = 0f
            }
        },
        onDragCancel = {
            if (scale.value > 1.02f) {
                // Cancelling while zoomed keeps the current offset and dragging flag unchanged.
                return@detectDragGestures
            }
            isDraggingToDismiss.value = false
            dismissOffsetY.value = 0f
        }
    )
}
