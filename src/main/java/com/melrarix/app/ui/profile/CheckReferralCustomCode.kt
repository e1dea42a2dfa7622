/*
 * Runs one availability check of a custom referral code against the API, and reports busy state,
 * response and error only through the caller's callbacks.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ReferralCustomCodeCheckRequestDto
import com.melrarix.app.core.model.ReferralCustomCodeCheckResponseDto

internal suspend fun checkReferralCustomCode(
    trimmedInput: String,
    container: AppContainer,
    onChecking: (Boolean) -> Unit,
    onCheckResult: (ReferralCustomCodeCheckResponseDto?) -> Unit,
    onError: (String?) -> Unit,
) {
    onChecking(true)
    runCatching {
        container.api.checkReferralCustomCode(
            ReferralCustomCodeCheckRequestDto(code = trimmedInput),
        )
    }.onSuccess {
        onCheckResult(it)
        // A successful check also clears any error left from an earlier attempt.
        onError(null)
    }.onFailure {
        onError(
            it.message
                ?: t("Не удалось проверить код.", "Failed to check code."),
        )
    }
    // Reached after either branch, because runCatching keeps the failure from propagating.
    onChecking(false)
}
