/*
 * Validates and saves one inline-edited profile field. The text is trimmed and checked locally
 * first: it must not be blank unless the field is Bio or Link, and a username must match the
 * rules. A changed username is then checked for availability, one field-specific update request is
 * sent, and the user re-read via me() is handed to onSaved. isSaving covers only the network
 * steps, and errorText holds the one message for whichever step failed.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UpdateProfileRequest
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun saveInlineField(
    field: EditableProfileField,
    initialUser: UserDto,
    container: AppContainer,
    onSaved: (UserDto) -> Unit,
    text: MutableState<String>,
    errorText: MutableState<String?>,
    isSaving: MutableState<Boolean>,
) {
    val trimmed = text.value.trim()
    errorText.value = null

    // Bio and Link may be cleared; their blank values are sent as empty text below, which clears
    // them (a null field is left out of the request and would keep the old value).
    if (
        field != EditableProfileField.Bio &&
        field != EditableProfileField.Link &&
        trimmed.isBlank()
    ) {
        errorText.value = ProfileEditL10n.emptyFieldError()
        return
    }

    if (field == EditableProfileField.Username) {
        // The length is checked apart from the regex, so a one-character username fails here even
        // if editUsernameRegex accepts it.
        if (trimmed.length < 2 || !editUsernameRegex.matches(trimmed)) {
            errorText.value = ProfileEditL10n.usernameRule()
            return
        }
    }

    isSaving.value = true
    try {
        if (field == EditableProfileField.Username) {
            val currentUsername = initialUser.profile?.username.orEmpty()
            // Saving an unchanged username skips the availability call, so the user's own current
            // name isn't reported as taken.
            if (trimmed != currentUsername) {
                val availability = container.api.checkUsernameAvailability(trimmed)
                if (!availability.available) {
                    errorText.value = availability.reason ?: ProfileEditL10n.usernameBusy()
                    isSaving.value = false
                    return
                }
            }
        }
        val request = when (field) {
            EditableProfileField.Name -> UpdateProfileRequest(name = trimmed)
            EditableProfileField.Username -> UpdateProfileRequest(username = trimmed)
            EditableProfileField.Bio -> UpdateProfileRequest(bio = trimmed)
            EditableProfileField.Link -> UpdateProfileRequest(link = trimmed)
        }
        container.api.updateProfile(request)
        // onSaved gets the user as re-read from the server after the update, not one built from
        // the request.
        val me = container.api.me()
        onSaved(me.user)
    } catch (e: Throwable) {
        errorText.value = ApiErrorParser.toMessage(e)
    } finally {
        isSaving.value = false
    }
}
