/*
 * Suspending wrapper that runs animateDismiss with the same four arguments in the same order, so
 * callers must invoke it from a coroutine.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal suspend fun runDismissAnimation(
    sourceFrame: Rect?,
    openProgress: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    closingToSource: MutableState<Boolean>,
) = animateDismiss(sourceFrame, openProgress, onDismiss, closingToSource)
