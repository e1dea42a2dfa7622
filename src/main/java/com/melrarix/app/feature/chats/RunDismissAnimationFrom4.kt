/*
 * File-private counterpart of runDismissAnimation that suspends on animateDismiss, passing the
 * nullable source frame, progress, dismiss callback and closing flag through unchanged.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

private suspend fun runDismissAnimationFrom4(
    sourceFrame: Rect?,
    openProgress: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    closingToSource: MutableState<Boolean>,
) = animateDismiss(sourceFrame, openProgress, onDismiss, closingToSource)
