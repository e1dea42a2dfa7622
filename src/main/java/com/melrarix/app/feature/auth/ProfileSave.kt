/*
 * Sends the given name, username and claim code unchanged in one profile update request, then
 * reports the outcome through the caller's callback and state holders.
 */
package com.melrarix.app.feature.auth

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.melrarix.app.core.model.UpdateProfileRequest
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.core.network.MelrarixApiService

internal suspend fun saveProfile(
    api: MelrarixApiService,
    trimmedName: String,
    trimmedUsername: String,
    normalizedClaimCode: String,
    onProfileSaved: () -> Unit,
    errorMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>
) {
    try {
        api.updateProfile(
            UpdateProfileRequest(
                name = trimmedName,
                username = trimmedUsername,
                usernameClaimCode = normalizedClaimCode
            )
        )
        // Runs only if updateProfile returns; anything it throws, other than cancellation, is reported as an error too.
        onProfileSaved()
    } catch (e: CancellationException) {
        // Rethrows cancellation so the coroutine ends as cancelled rather than as an error
        // message; the finally block still clears isSaving.
        throw e
    } catch (e: Throwable) {
        errorMessage.value = ApiErrorParser.toMessage(e)
    } finally {
        // Runs after success, failure and cancellation alike; errorMessage is only ever set here,
        // never cleared.
        isSaving.value = false
    }
}
