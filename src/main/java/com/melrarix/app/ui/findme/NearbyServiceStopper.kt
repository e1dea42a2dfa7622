/*
 * Stops the nearby service when the owning Compose disposable effect is disposed.
 */
package com.melrarix.app.ui.findme

import androidx.compose.runtime.DisposableEffectResult

internal class NearbyServiceStopper(private val nearbyService: ProfileNearbyService) : DisposableEffectResult {
    override fun dispose() {
        nearbyService.stop()
    }
}
