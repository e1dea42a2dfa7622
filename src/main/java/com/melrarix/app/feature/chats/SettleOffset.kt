/*
 * Tweens offsetX to 0 over 220 ms, 40 ms longer than the 180 ms resets, suspending until finished
 * or cancelled.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun settleOffset(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f, tween(durationMillis = 220))
}
