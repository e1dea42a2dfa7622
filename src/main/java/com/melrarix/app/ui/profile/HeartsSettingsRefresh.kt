package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletEarlyBonusStatusDto
import com.melrarix.app.core.model.WalletSubscriptionItemDto
import com.melrarix.app.core.model.WalletSummaryDto
import com.melrarix.app.core.model.WalletTransactionItemDto

/**
 * Manual reload shares refreshHeartsSettingsContent with loadHeartsSettingsOnStart. A change to
 * refresh behaviour affects both entry points.
 */
internal suspend fun reloadHeartsSettings(
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String>,
    container: AppContainer,
    summary: MutableState<WalletSummaryDto?>,
    earlyBonus: MutableState<WalletEarlyBonusStatusDto?>,
    recentTransactions: MutableState<List<WalletTransactionItemDto>>,
    subscriptions: MutableState<List<WalletSubscriptionItemDto>>
) = refreshHeartsSettingsContent(
    isLoading = isLoading,
    errorText = errorText,
    container = container,
    summary = summary,
    earlyBonus = earlyBonus,
    recentTransactions = recentTransactions,
    subscriptions = subscriptions
)
