/*
 * Decides, when a vertical dismiss drag is released, whether to close the media viewer or ease it
 * back to rest.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * A release far enough from rest, up or down (shouldDismissChatMediaViewer), closes the media; a
 * shorter one brings it back.
 */
internal fun handleDismissDragEnd(
    dismissOffsetY: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    sourceFrame: Rect?,
    openProgress: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    closingToSource: MutableState<Boolean>,
) {
    scope.launch {
        // abs makes the check the same in both directions, so offsets of -300 and 300 get the same
        // verdict.
        if (shouldDismissChatMediaViewer(abs(dismissOffsetY.value), 0f)) {
            // animateDismiss receives the source frame, which may be null, along with the progress
            // and close callbacks.
            animateDismiss(sourceFrame, openProgress, onDismiss, closingToSource)
        } else {
            // Uses the same 200 ms return as a cancelled drag.
            dismissOffsetY.animateTo(0f, animationSpec = tween(200))
        }
    }
}
