/*
 * Revokes this device's own session on the server and then logs out, with isSelfRevoking set to
 * true for the whole span.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer

internal suspend fun privacySelfRevoke(
    onLogout: () -> Unit,
    isSelfRevoking: MutableState<Boolean>,
    container: AppContainer,
) {
    privacySelfRevokeSetSelfRevoking(isSelfRevoking, true)
    // A failed revoke is ignored, so logout still happens.
    runCatching {
        container.api.revokeDevice(container.sessionStore.getOrCreateDeviceId())
    }
    onLogout()
    privacySelfRevokeSetSelfRevoking(isSelfRevoking, false)
}
