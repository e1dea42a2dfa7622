/*
 * Submits a referral code to the API. On success it empties the input and reloads the referral
 * summary with a localized confirmation notice. On failure it writes the exception message, or a
 * localized fallback, to errorText.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ReferralApplyCodeRequestDto
import com.melrarix.app.core.model.ReferralSummaryDto

internal suspend fun applyReferralCode(
    isApplyingCode: MutableState<Boolean>,
    container: AppContainer,
    code: String,
    applyCodeInput: MutableState<String>,
    isLoading: MutableState<Boolean>,
    onShowNotice: (String) -> Unit,
    summary: MutableState<ReferralSummaryDto?>,
    errorText: MutableState<String?>,
) {
    isApplyingCode.value = true
    runCatching {
        container.api.applyReferralCode(ReferralApplyCodeRequestDto(code))
    }.onSuccess {
        applyCodeInput.value = ""
        inviteFriendsSettingsRefresh(
            isLoading,
            container,
            onShowNotice,
            summary,
            errorText,
            t("Код применён.", "Code applied."),
        )
    }.onFailure { error ->
        errorText.value = error.message ?: t("Не удалось применить код.", "Failed to apply code.")
    }
    // Reached after both outcomes, since runCatching captures the thrown exception, so the
    // applying flag is cleared however the request ended.
    isApplyingCode.value = false
}
