/*
 * File-private counterpart of dismissDragCancel that forwards the same scope and offset
 * animatable, in the same order, to handleDismissDragCancel.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

private fun dismissDragCancelFrom11(scope: CoroutineScope, dismissOffsetY: Animatable<Float, AnimationVector1D>) =
    handleDismissDragCancel(scope, dismissOffsetY)
