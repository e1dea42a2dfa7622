package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Moves the opened media along with a vertical drag, up or down.
 */
internal fun handleDismissDragBy(
    dismissOffsetY: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    dragAmount: Float,
) {
    scope.launch { dismissOffsetY.snapTo(dismissOffsetY.value + dragAmount) }
}
