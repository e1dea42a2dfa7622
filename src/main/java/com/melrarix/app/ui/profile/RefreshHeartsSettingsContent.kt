package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletEarlyBonusStatusDto
import com.melrarix.app.core.model.WalletSubscriptionItemDto
import com.melrarix.app.core.model.WalletSummaryDto
import com.melrarix.app.core.model.WalletTransactionItemDto

/**
 * Loads the wallet screen: balance, early bonus status, the latest transactions and the
 * subscriptions. A failure keeps what was shown and fills errorText.
 */
internal suspend fun refreshHeartsSettingsContent(
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String>,
    container: AppContainer,
    summary: MutableState<WalletSummaryDto?>,
    earlyBonus: MutableState<WalletEarlyBonusStatusDto?>,
    recentTransactions: MutableState<List<WalletTransactionItemDto>>,
    subscriptions: MutableState<List<WalletSubscriptionItemDto>>,
) {
    isLoading.value = true
    errorText.value = ""
    runCatching {
        summary.value = container.api.fetchWalletSummary()
        earlyBonus.value = container.api.fetchWalletEarlyBonusStatus()
        recentTransactions.value = container.api.fetchWalletTransactions(limit = 5).items
        subscriptions.value = container.api.fetchWalletSubscriptions().items
    }.onFailure { error ->
        errorText.value = error.message ?: t("Не удалось загрузить кошелёк.", "Failed to load the wallet.")
    }
    isLoading.value = false
}
