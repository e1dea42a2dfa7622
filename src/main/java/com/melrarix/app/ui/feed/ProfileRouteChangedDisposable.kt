/*
 * When the effect is disposed, it reports false to the profile-route callback.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.DisposableEffectResult

internal class ProfileRouteChangedDisposable(
    private val onProfileRouteChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onProfileRouteChanged(false)
    }
}
