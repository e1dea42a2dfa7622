/*
 * Builds the wallet hub. On first composition it loads the summary, early-bonus status, recent
 * transactions and subscriptions into remembered states, which are handed by reference to the
 * loading helpers. It renders them with rows that either navigate through open or open one of two
 * sheets. Dismissing either sheet starts a reload with the same states. A bonus claim runs in the
 * screen's scope and is gated by isClaimingBonus.
 */
package com.melrarix.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Subscriptions
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletEarlyBonusStatusDto
import com.melrarix.app.core.model.WalletSubscriptionItemDto
import com.melrarix.app.core.model.WalletSummaryDto
import com.melrarix.app.core.model.WalletTransactionItemDto
import com.melrarix.app.ui.hearts.HeartsPaywallSheet
import com.melrarix.app.ui.hearts.HeartsTransferSheet
import kotlinx.coroutines.launch

/**
 * The wallet: balance, the early bonus while it can be claimed, buying hearts (the paywall sheet),
 * sending them (the settings screen or the transfer sheet), the latest transactions and the
 * subscriptions, donation settings.
 */
@Composable
internal fun HeartsSettingsContent(
    container: AppContainer,
    open: (ProfileSettingsDestination) -> Unit,
    selectedTransaction: (WalletTransactionItemDto) -> Unit,
    onShowNotice: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf("") }
    // Null until a load succeeds; the balance text and the bonus line both read it.
    val summary = remember { mutableStateOf<WalletSummaryDto?>(null) }
    val earlyBonus = remember { mutableStateOf<WalletEarlyBonusStatusDto?>(null) }
    val recentTransactions = remember { mutableStateOf(emptyList<WalletTransactionItemDto>()) }
    val subscriptions = remember { mutableStateOf(emptyList<WalletSubscriptionItemDto>()) }
    val isClaimingBonus = remember { mutableStateOf(false) }
    var paywallOpen by remember { mutableStateOf(false) }
    var transferSheetOpen by remember { mutableStateOf(false) }
    // Keyed on Unit, so the first load runs once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { loadHeartsSettingsOnStart(isLoading, errorText, container, summary, earlyBonus, recentTransactions, subscriptions) }
    AccountNote(ProfileSettingsL10n.heartsWalletSubtitle())
    // Shows 0 while the summary is missing, whether it is still loading or the load failed.
    Text(
        t("Баланс: ", "Balance: ") + walletNumber(summary.value?.balance ?: 0),
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(horizontal = 16.dp).testTag("hearts_balance"),
    )
    // The bonus line appears only for a positive restricted bonus balance; null or 0 hides it.
    summary.value?.restrictedBonusBalance?.takeIf { it > 0 }?.let { AccountNote(t("Бонусные: ", "Bonus: ") + walletNumber(it)) }
    if (errorText.value.isNotEmpty()) Text(errorText.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
    // The claim button appears only while the status is eligible and not yet claimed. It is
    // disabled while isClaimingBonus is set.
    earlyBonus.value?.takeIf { it.eligible && !it.claimed }?.let { bonus ->
        Button(
            enabled = !isClaimingBonus.value,
            onClick = { scope.launch { claimHeartsBonus(isClaimingBonus, container, onShowNotice, summary, earlyBonus) } },
            modifier = Modifier.padding(horizontal = 16.dp).testTag("hearts_claim_bonus"),
        ) { Text(t("Получить бонус: ${walletNumber(bonus.amount)}", "Claim bonus: ${walletNumber(bonus.amount)}")) }
    }
    // One accent colour shared by the buy, send and quick transfer rows.
    val pink = Color(0xFFEC4899)
    SettingsRow(SettingsRowModel(Icons.Rounded.ShoppingCart, pink, t("Купить сердечки", "Buy hearts"), "", onClick = { paywallOpen = true }), "HeartsBuy")
    SettingsRow(SettingsRowModel(Icons.Rounded.Send, pink, ProfileSettingsDestination.HeartsSend.title(), "", onClick = { open(ProfileSettingsDestination.HeartsSend) }), "HeartsSend")
    SettingsRow(SettingsRowModel(Icons.Rounded.Favorite, pink, t("Быстрый перевод", "Quick transfer"), "", onClick = { transferSheetOpen = true }), "HeartsTransferSheet")
    SettingsRow(SettingsRowModel(Icons.Rounded.History, Color(0xFF3B82F6), ProfileSettingsDestination.HeartsTransactions.title(), "", onClick = { open(ProfileSettingsDestination.HeartsTransactions) }), "HeartsTransactions")
    // The subtitle is the number of subscriptions from the last load, so it reads "0" until they
    // arrive.
    SettingsRow(SettingsRowModel(Icons.Rounded.Subscriptions, Color(0xFF6366F1), ProfileSettingsDestination.HeartsSubscriptions.title(), subscriptions.value.size.toString(), onClick = { open(ProfileSettingsDestination.HeartsSubscriptions) }), "HeartsSubscriptions")
    SettingsRow(SettingsRowModel(Icons.Rounded.Settings, Color(0xFFF59E0B), ProfileSettingsDestination.HeartsDonationSettings.title(), ProfileSettingsL10n.heartsDonationsSubtitle(), onClick = { open(ProfileSettingsDestination.HeartsDonationSettings) }), "HeartsDonationSettings")
    // Each recent transaction opens its details through selectedTransaction.
    recentTransactions.value.forEach { item -> HeartsTransactionRow(item) { selectedTransaction(item) } }
    // Closing the paywall reloads with reloadHeartsSettings, while closing the transfer sheet
    // below uses loadHeartsSettings. Both helpers get the same states.
    if (paywallOpen) {
        HeartsPaywallSheet(container, onDismiss = {
            paywallOpen = false
            scope.launch { reloadHeartsSettings(isLoading, errorText, container, summary, earlyBonus, recentTransactions, subscriptions) }
        })
    }
    if (transferSheetOpen) {
        // Dismissing hides the sheet before the reload is launched, so the sheet leaves
        // composition whatever the reload does.
        HeartsTransferSheet(container, null, onDismiss = {
            transferSheetOpen = false
            scope.launch { loadHeartsSettings(isLoading, errorText, container, summary, earlyBonus, recentTransactions, subscriptions) }
        }, onShowNotice = onShowNotice)
    }
}
