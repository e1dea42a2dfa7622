/*
 * Sends the checked flag that disables or re-enables the standard referral code. On success it
 * reloads the custom-code state, and on failure it stores the exception message or a localized
 * fallback in errorText.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ReferralStandardCodeRequestDto
import com.melrarix.app.core.model.ReferralSummaryDto

internal suspend fun setStandardCodeDisabled(
    container: AppContainer,
    checked: Boolean,
    summary: MutableState<ReferralSummaryDto?>,
    errorText: MutableState<String?>,
    input: MutableState<String>,
    isTogglingStandard: MutableState<Boolean>,
) {
    runCatching {
        container.api.setReferralStandardCodeDisabled(
            ReferralStandardCodeRequestDto(checked),
        )
    }.onSuccess {
        inviteFriendsCustomCodeRefresh(
            container = container,
            summary = summary,
            errorText = errorText,
            input = input,
        )
    }.onFailure { error ->
        errorText.value = error.message ?: t("Не удалось обновить стандартный код.", "Failed to update standard code.")
    }
    // Cleared after success and failure alike; this function never sets the flag to true itself.
    isTogglingStandard.value = false
}
