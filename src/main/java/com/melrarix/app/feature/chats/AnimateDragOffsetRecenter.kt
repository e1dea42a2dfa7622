/*
 * Animates a float drag offset back to centre at zero with a 220 ms tween, suspending until the
 * animation finishes.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun Animatable<Float, AnimationVector1D>.animateDragOffsetRecenter() {
    animateTo(targetValue = 0f, animationSpec = tween(220))
}
