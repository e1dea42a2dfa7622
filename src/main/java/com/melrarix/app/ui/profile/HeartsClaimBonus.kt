/*
 * Claims the early wallet bonus through the API, then stores the new balance and bonus status and
 * shows a localized notice with the credited amount, or else the error message or a fallback text.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletEarlyBonusStatusDto
import com.melrarix.app.core.model.WalletSummaryDto

internal suspend fun claimHeartsBonus(
    isClaimingBonus: MutableState<Boolean>,
    container: AppContainer,
    onShowNotice: (String) -> Unit,
    summary: MutableState<WalletSummaryDto?>,
    earlyBonus: MutableState<WalletEarlyBonusStatusDto?>
) {
    isClaimingBonus.value = true
    // On success, an existing summary keeps its other fields through copy; with no summary loaded
    // yet, a new one is built from the balance alone.
    runCatching { container.api.claimWalletEarlyBonus() }
        .onSuccess { response ->
            summary.value =
                summary.value?.copy(balance = response.balance)
                    ?: WalletSummaryDto(balance = response.balance)
            earlyBonus.value = response.status
            onShowNotice(
                t(
                    "Начислено ${response.creditedAmount} сердечек.",
                    "Credited ${response.creditedAmount} hearts."
                )
            )
        }
        .onFailure { error ->
            onShowNotice(
                error.message ?: t("Не удалось получить бонус.", "Failed to claim bonus.")
            )
        }
    isClaimingBonus.value = false
}
