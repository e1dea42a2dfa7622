/*
 * Module-wide entry for ending a dismiss drag: it hands offset, scope, source frame, open
 * progress, dismiss callback and closing flag to handleDismissDragEnd unchanged, including a null
 * source frame.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope

internal fun dismissDragEnd(
    dismissOffsetY: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    sourceFrame: Rect?,
    openProgress: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    closingToSource: MutableState<Boolean>,
) =
    handleDismissDragEnd(dismissOffsetY, scope, sourceFrame, openProgress, onDismiss, closingToSource)
