/*
 * Sends a new iron circle value to the server. On success the caller receives a copy of the user
 * carrying the server's returned value. On failure the toggle state is flipped back.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UpdateIronCircleRequest
import com.melrarix.app.core.model.UserDto

internal suspend fun updateIronCircle(
    user: UserDto,
    ironCircleEnabled: MutableState<Boolean>,
    isUpdatingIronCircle: MutableState<Boolean>,
    container: AppContainer,
    onUserUpdated: (UserDto) -> Unit,
    newValue: Boolean
) {
    runCatching {
        container.api.updateIronCircleEnabled(
            UpdateIronCircleRequest(enabled = newValue)
        )
    }.onSuccess { response ->
        onUserUpdated(user.copy(ironCircleEnabled = response.ironCircleEnabled))
    }.onFailure {
        // Revert the optimistic toggle
        ironCircleEnabled.value = !newValue
    }

    // Cleared after success or failure alike; this function only ever sets it to false.
    isUpdatingIronCircle.value = false
}
