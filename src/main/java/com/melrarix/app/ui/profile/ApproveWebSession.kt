/*
 * Approves a web sign-in by sending the payload to the API. On success it shows a notice and
 * reloads the session list into the shared state. On failure it shows the error message or a fixed
 * fallback text.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WebBrowserSessionDto
import com.melrarix.app.core.model.WebSessionApproveRequestDto

internal suspend fun approveWebSession(
    isApproving: MutableState<Boolean>,
    container: AppContainer,
    payload: String,
    onShowNotice: (String) -> Unit,
    isLoading: MutableState<Boolean>,
    sessions: MutableState<List<WebBrowserSessionDto>>,
    inactivityDays: MutableIntState,
    optionsDays: MutableState<List<Int>>,
) {
    // The approving flag covers the whole call, including the reload on success, and is cleared
    // after either outcome.
    isApproving.value = true
    runCatching {
        container.api.approveWebLogin(WebSessionApproveRequestDto(payload))
    }.onSuccess {
        onShowNotice(t("Вход в веб подтверждён.", "Web sign-in approved."))
        loadSessions(
            isLoading,
            container,
            sessions,
            inactivityDays,
            optionsDays,
            onShowNotice,
        )
    }.onFailure {
        // A failure without its own message falls back to the fixed text pair.
        onShowNotice(it.message ?: t("Не удалось подтвердить вход в веб.", "Failed to approve web sign-in."))
    }
    isApproving.value = false
}
