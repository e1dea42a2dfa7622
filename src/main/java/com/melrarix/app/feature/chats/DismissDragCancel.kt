/*
 * Exposes handleDismissDragCancel within the module, passing scope then offset animatable
 * unchanged; this scope-first order differs from dismissDragBy.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

internal fun dismissDragCancel(scope: CoroutineScope, dismissOffsetY: Animatable<Float, AnimationVector1D>) =
    handleDismissDragCancel(scope, dismissOffsetY)
