/*
 * Loads the hearts settings screen by handing every state holder unchanged to
 * refreshHeartsSettingsContent, so the first load and later refreshes share one code path.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletEarlyBonusStatusDto
import com.melrarix.app.core.model.WalletSubscriptionItemDto
import com.melrarix.app.core.model.WalletSummaryDto
import com.melrarix.app.core.model.WalletTransactionItemDto

/**
 * Adds no logic of its own; it suspends for as long as the delegated refresh runs.
 */
internal suspend fun loadHeartsSettings(
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String>,
    container: AppContainer,
    summary: MutableState<WalletSummaryDto?>,
    earlyBonus: MutableState<WalletEarlyBonusStatusDto?>,
    recentTransactions: MutableState<List<WalletTransactionItemDto>>,
    subscriptions: MutableState<List<WalletSubscriptionItemDto>>
) {
    refreshHeartsSettingsContent(isLoading, errorText, container, summary, earlyBonus, recentTransactions, subscriptions)
}
