/*
 * Validates the edited profile fields, checks username availability only when the username
 * changed, submits the update, then reloads the current user and passes it to onSaved. Errors and
 * progress are reported back through the caller's errorText and isSaving holders.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UpdateProfileRequest
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun saveProfile(
    user: UserDto,
    container: AppContainer,
    onSaved: (UserDto) -> Unit,
    name: MutableState<String>,
    username: MutableState<String>,
    bio: MutableState<String>,
    errorText: MutableState<String?>,
    isSaving: MutableState<Boolean>
) {
    val nextName = name.value.trim()
    val nextUsername = username.value.trim()
    // An empty or whitespace-only bio is sent as null rather than as an empty string.
    val nextBio = bio.value.trim().ifEmpty { null }

    // Clears any earlier error, so a successful run leaves none.
    errorText.value = null

    if (nextName.isBlank()) {
        errorText.value = ProfileL10n.editErrorName()
    } else if (nextUsername.length < 2 || !editUsernameRegex.matches(nextUsername)) {
        errorText.value = ProfileL10n.editErrorUsername()
    } else {
        isSaving.value = true
        try {
            // Only ask the server about the username when it actually changed
            if (nextUsername != user.profile?.username?.trim()) {
                val availability = container.api.checkUsernameAvailability(nextUsername)
                if (!availability.available) {
                    // A reason supplied by the server takes priority over the localized fallback.
                    errorText.value = availability.reason ?: ProfileL10n.editErrorUsernameBusy()
                    isSaving.value = false
                    return
                }
            }

            container.api.updateProfile(
                UpdateProfileRequest(
                    name = nextName,
                    username = nextUsername,
                    bio = nextBio
                )
            )
            // The saved user comes from a fresh me() call, not from the update response.
            val refreshed = container.api.me()
            onSaved(refreshed.user)
        } catch (error: Throwable) {
            // Any failure in the availability check, update or reload becomes a message from
            // ApiErrorParser.
            errorText.value = ApiErrorParser.toMessage(error)
        } finally {
            // Runs on every exit, including the early return, so the saving flag is always
            // cleared.
            isSaving.value = false
        }
    }
}
