/*
 * Eases a float drag offset back to zero over a 220 ms tween, suspending the caller's coroutine
 * until the animation ends.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun Animatable<Float, AnimationVector1D>.animateDragOffsetBack() {
    animateTo(targetValue = 0f, animationSpec = tween(220))
}
