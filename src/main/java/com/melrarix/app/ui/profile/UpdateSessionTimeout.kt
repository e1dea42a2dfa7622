/*
 * Sends a new inactivity timeout in days to the API and applies the returned policy to the shared
 * state: the inactivity days, the choice list and the dialog flag, then reloads the sessions. A
 * failure leaves that state untouched and only shows a notice.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UpdateWebSessionPolicyRequestDto
import com.melrarix.app.core.model.WebBrowserSessionDto

internal suspend fun updateSessionTimeout(
    isUpdatingPolicy: MutableState<Boolean>,
    container: AppContainer,
    days: Int,
    inactivityDays: MutableIntState,
    optionsDays: MutableState<List<Int>>,
    showPolicyDialog: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    sessions: MutableState<List<WebBrowserSessionDto>>,
    onShowNotice: (String) -> Unit,
) {
    // The updating flag is set for the whole request and cleared after success or failure.
    isUpdatingPolicy.value = true
    runCatching {
        container.api.updateWebSessionPolicy(UpdateWebSessionPolicyRequestDto(days))
    }.onSuccess { policy ->
        inactivityDays.intValue = policy.inactivityDays
        // Keep the current options when the server returns none
        optionsDays.value = policy.optionsDays.ifEmpty { optionsDays.value }
        // The dialog closes only on success; after a failure it stays open with the same choice.
        showPolicyDialog.value = false
        loadSessions(
            isLoading,
            container,
            sessions,
            inactivityDays,
            optionsDays,
            onShowNotice,
        )
    }.onFailure {
        onShowNotice(it.message ?: t("Не удалось обновить таймаут сеанса.", "Failed to update session timeout."))
    }
    isUpdatingPolicy.value = false
}
