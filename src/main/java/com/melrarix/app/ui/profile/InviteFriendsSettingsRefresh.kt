/*
 * Fetches the referral summary into state, showing either the new data or an error text, and
 * brackets the call with a loading flag.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ReferralSummaryDto

/** Reloads the referral summary; notice, if given, is shown once it has loaded. */
internal suspend fun inviteFriendsSettingsRefresh(
    isLoading: MutableState<Boolean>,
    container: AppContainer,
    onShowNotice: (String) -> Unit,
    summary: MutableState<ReferralSummaryDto?>,
    errorText: MutableState<String?>,
    notice: String? = null,
) {
    // Raised before the request so the caller can show progress for the whole call.
    isLoading.value = true
    runCatching { container.api.fetchReferralSummary() }
        .onSuccess {
            summary.value = it
            errorText.value = null
            // The optional notice fires only on success, after the summary and the cleared error
            // are written.
            notice?.let(onShowNotice)
        }
        .onFailure { errorText.value = it.message ?: t("Не удалось загрузить приглашения.", "Failed to load invitations.") }
    // Cleared on both success and failure.
    isLoading.value = false
}
