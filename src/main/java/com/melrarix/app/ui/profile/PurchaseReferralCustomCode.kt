/*
 * Buys a custom referral code through the API, shows a notice naming the code the server returned,
 * and then reloads the caller's data through refresh.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ReferralCustomCodePurchaseRequestDto

internal suspend fun purchaseReferralCustomCode(
    trimmedInput: String,
    container: AppContainer,
    onPurchasing: (Boolean) -> Unit,
    onShowNotice: (String) -> Unit,
    onError: (String?) -> Unit,
    refresh: suspend () -> Unit,
) {
    onPurchasing(true)
    runCatching {
        container.api.purchaseReferralCustomCode(
            ReferralCustomCodePurchaseRequestDto(code = trimmedInput),
        )
    }.onSuccess {
        onShowNotice(
            t(
                "Код ${it.code} успешно приобретён.",
                "Code ${it.code} purchased successfully.",
            ),
        )
        // Refresh is awaited inside onSuccess, so the purchasing flag stays set until the reload
        // completes.
        refresh()
    }.onFailure {
        // Success never calls onError, so an earlier error message stays as it was; here the
        // exception's message is preferred over the fixed text.
        onError(
            it.message
                ?: t("Не удалось купить код.", "Failed to purchase code."),
        )
    }
    onPurchasing(false)
}
