/*
 * Asks the API for a new handshake code, stores it for display and hands the caller an updated
 * user, or shows a notice on failure, clearing the loading flag afterwards.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserDto

internal suspend fun createContactCode(
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    container: AppContainer,
    onUserUpdated: (UserDto) -> Unit,
    user: UserDto,
    code: androidx.compose.runtime.MutableState<String?>,
    onShowNotice: (String) -> Unit
) {
    isLoading.value = true
    runCatching { container.api.createHandshakeCode() }.onSuccess {
        code.value = it.code
        // Passes up a copy of the given user with the new code, so the caller's user state matches
        // what is shown.
        onUserUpdated(user.copy(handshakeCode = it.code))
    }.onFailure {
        onShowNotice(it.message ?: t("Не удалось создать код.", "Failed to create code."))
    }
    isLoading.value = false
}
