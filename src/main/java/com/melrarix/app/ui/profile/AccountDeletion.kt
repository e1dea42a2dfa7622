/*
 * Deletes the account through the API, then either logs out or records and shows the error text.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.AppContainer

internal suspend fun deleteAccount(
    isDeleting: androidx.compose.runtime.MutableState<Boolean>,
    container: AppContainer,
    onLogout: () -> Unit,
    onShowNotice: (String) -> Unit,
    errorText: androidx.compose.runtime.MutableState<String?>
) {
    isDeleting.value = true
    runCatching { container.api.deleteAccount() }.onSuccess {
        onLogout()
    }.onFailure {
        // When the exception carries no message, the fallback from t is stored, and the notice
        // reuses that stored text.
        errorText.value = it.message ?: t("Не удалось удалить аккаунт.", "Failed to delete account.")
        onShowNotice(errorText.value.orEmpty())
    }
    isDeleting.value = false
}
