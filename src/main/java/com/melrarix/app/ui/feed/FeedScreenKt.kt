package com.melrarix.app.ui.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.network.LogMediaViewRequestDto
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both launches run side by side in the receiver scope. Alpha finishes after 110 + 260 = 370 ms
 * and scale after 180 + 120 = 300 ms.
 */
private fun CoroutineScope.doubleTapLikeBurstAnimations(
    alpha: Animatable<Float, AnimationVector1D>,
    scale: Animatable<Float, AnimationVector1D>,
) {
    launch {
        alpha.animateTo(0.88f, animationSpec = tween(durationMillis = 110))
        alpha.animateTo(0f, animationSpec = tween(durationMillis = 260))
    }
    launch {
        scale.animateTo(1.08f, animationSpec = tween(durationMillis = 180))
        scale.animateTo(0.96f, animationSpec = tween(durationMillis = 120))
    }
}

private suspend fun logMediaViewInBackground(
    container: AppContainer,
    mediaId: Int,
    sessionId: String,
) {
    // Any failure is dropped so that view logging can never throw into the feed. Each call sends a
    // new random UUID.
    runCatching {
        container.api.logMediaView(
            mediaId,
            LogMediaViewRequestDto(
                UUID.randomUUID().toString(),
                5000,
                true,
                sessionId,
                "feed",
            ),
        )
    }
}

/**
 * Returns at once without waiting. The block runs in a child coroutine of this scope.
 */
private fun CoroutineScope.runBlockSuspending(block: suspend () -> Unit) {
    launch {
        block()
    }
}
