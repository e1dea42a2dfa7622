package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The viewer follows a downward drag; it never moves above its resting place. */
internal fun handleDismissDragBy(dismissOffsetY: Animatable<Float, AnimationVector1D>, scope: CoroutineScope, dragAmount: Float) {
    scope.launch { dismissOffsetY.snapTo((dismissOffsetY.value + dragAmount).coerceAtLeast(0f)) }
}

/** A cancelled drag settles back. */
internal fun handleDismissDragCancel(scope: CoroutineScope, dismissOffsetY: Animatable<Float, AnimationVector1D>) {
    scope.launch { dismissOffsetY.animateTo(0f) }
}

/** A drag far enough down closes the viewer; a shorter one settles back. */
internal fun handleDismissDragEnd(
    dismissOffsetY: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    sourceFrame: Rect?,
    openProgress: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    closingToSource: MutableState<Boolean>,
) {
    scope.launch {
        if (shouldDismissChatMediaViewer(dismissOffsetY.value, 0f)) {
            animateDismiss(sourceFrame, openProgress, onDismiss, closingToSource)
        } else {
            dismissOffsetY.animateTo(0f)
        }
    }
}

/**
 * Plays the opening backwards (towards the tile it came from, when its frame is known) and then
 * closes the viewer.
 */
internal suspend fun animateDismiss(
    sourceFrame: Rect?,
    openProgress: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    closingToSource: MutableState<Boolean>,
) {
    closingToSource.value = sourceFrame != null
    openProgress.animateTo(0f, tween(durationMillis = 200))
    onDismiss()
}
