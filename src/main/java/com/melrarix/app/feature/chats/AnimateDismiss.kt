package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

/**
 * Runs the open animation backwards, shrinking into sourceFrame when the media was opened from a
 * tile on screen, then reports the close.
 */
internal suspend fun animateDismiss(
    sourceFrame: Rect?,
    openProgress: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    closingToSource: MutableState<Boolean>,
) {
    closingToSource.value = sourceFrame != null
    openProgress.animateTo(0f, animationSpec = tween(220))
    onDismiss()
}
