/*
 * Ends the web session chosen for revocation and reloads the session list when the API call
 * succeeds. It shows a notice when the call fails, and sends nothing when no target is set.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WebBrowserSessionDto

internal suspend fun revokeWebSession(
    revokeTarget: MutableState<WebBrowserSessionDto?>,
    container: AppContainer,
    isLoading: MutableState<Boolean>,
    sessions: MutableState<List<WebBrowserSessionDto>>,
    inactivityDays: MutableIntState,
    optionsDays: MutableState<List<Int>>,
    onShowNotice: (String) -> Unit,
) {
    // The target is cleared before the null check and the request, so the pending selection is
    // used up even if revoking fails.
    val target = revokeTarget.value
    revokeTarget.value = null
    if (target == null) return
    runCatching {
        // The API identifies the session by its deviceId.
        container.api.revokeWebSession(target.deviceId)
    }.onSuccess {
        loadSessions(
            isLoading,
            container,
            sessions,
            inactivityDays,
            optionsDays,
            onShowNotice,
        )
    }.onFailure {
        onShowNotice(
            it.message ?: t("Не удалось завершить веб-сеанс.", "Failed to end web session."),
        )
    }
}
