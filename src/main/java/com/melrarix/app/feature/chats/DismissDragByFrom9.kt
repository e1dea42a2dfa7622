package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

/**
 * Same as dismissDragBy; order is offset, scope, then dragAmount.
 */
private fun dismissDragByFrom9(dismissOffsetY: Animatable<Float, AnimationVector1D>, scope: CoroutineScope, dragAmount: Float) =
    handleDismissDragBy(dismissOffsetY, scope, dragAmount)
