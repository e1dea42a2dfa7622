/*
 * Fetches the web browser sessions and writes the sessions, the inactivity days and the allowed
 * day options into the caller's state, with a loading flag around the call.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WebBrowserSessionDto

/** Reloads the web sign-in sessions with the inactivity policy; options stay when none come back. */
internal suspend fun loadSessions(
    isLoading: MutableState<Boolean>,
    container: AppContainer,
    sessions: MutableState<List<WebBrowserSessionDto>>,
    inactivityDays: MutableIntState,
    optionsDays: MutableState<List<Int>>,
    onShowNotice: (String) -> Unit,
) {
    isLoading.value = true
    // On failure every list and value keeps its previous content, and only a notice is shown.
    runCatching { container.api.fetchWebSessions() }
        .onSuccess {
            sessions.value = it.sessions
            inactivityDays.intValue = it.inactivityDays
            // An empty options list from the server keeps the options already held, so the choice
            // list never empties on a reload.
            optionsDays.value = it.optionsDays.ifEmpty { optionsDays.value }
        }
        .onFailure { onShowNotice(it.message ?: t("Не удалось загрузить веб-сеансы.", "Failed to load web sessions.")) }
    // Cleared on both success and failure.
    isLoading.value = false
}
