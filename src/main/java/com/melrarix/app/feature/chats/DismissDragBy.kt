/*
 * Passes each dismiss drag amount, with the offset animatable and scope, unchanged to
 * handleDismissDragBy.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

internal fun dismissDragBy(dismissOffsetY: Animatable<Float, AnimationVector1D>, scope: CoroutineScope, dragAmount: Float) =
    handleDismissDragBy(dismissOffsetY, scope, dragAmount)
