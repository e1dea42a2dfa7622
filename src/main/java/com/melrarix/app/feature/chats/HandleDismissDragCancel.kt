/*
 * Eases the media offset back to zero when a dismiss drag is cancelled.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A cancelled drag brings the media back to rest.
 */
internal fun handleDismissDragCancel(
    scope: CoroutineScope,
    dismissOffsetY: Animatable<Float, AnimationVector1D>,
) {
    // Runs a 200 ms tween, launched so the caller never suspends.
    scope.launch { dismissOffsetY.animateTo(0f, animationSpec = tween(200)) }
}
