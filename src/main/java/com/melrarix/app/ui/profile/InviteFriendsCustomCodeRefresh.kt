package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ReferralSummaryDto

/**
 * Reloads the referral summary for the custom code screen; an empty code field then shows the
 * account's active custom code.
 */
internal suspend fun inviteFriendsCustomCodeRefresh(
    container: AppContainer,
    summary: MutableState<ReferralSummaryDto?>,
    errorText: MutableState<String?>,
    input: MutableState<String>,
) {
    runCatching { container.api.fetchReferralSummary() }
        .onSuccess {
            summary.value = it
            errorText.value = null
            if (input.value.isBlank()) input.value = it.customCode.orEmpty()
        }
        .onFailure { errorText.value = it.message ?: t("Не удалось загрузить коды.", "Failed to load codes.") }
}
