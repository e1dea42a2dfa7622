/*
 * Shows a bottom sheet with the user's hearts balance and one tappable row for each store product.
 * On first composition it fetches the wallet summary from the API and then forces a product
 * reload. Because runCatching turns a failed fetch into a local error message, the product load
 * still runs. Whenever the store's verified balance changes, that number replaces the balance held
 * here. Product rows, loading text and the store's error are read from the store on each
 * recomposition, and a tap passes the activity and the wallet's account token to the store's
 * purchase call.
 */
package com.melrarix.app.ui.hearts

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletSummaryDto
import com.melrarix.app.ui.profile.walletNumber
import java.util.Locale

private val readyLabel: @Composable () -> Unit = {
    Text(
        text = "Готово",
        color = Color(0xFF4F8CFF),
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
    )
}

private val bestValueLabel: @Composable () -> Unit = {
    Text(
        text = "Самый выгодный",
        color = Color(0xFF1A1A1C),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

/**
 * Buying hearts: the products the server offers, priced by Google Play through WalletPurchaseStore.
 * A tap opens Play's purchase flow; hearts are credited only once the server has verified the
 * purchase. What Play answers (no products, unavailable) is shown as the store's error.
 */
@Composable
fun HeartsPaywallSheet(container: AppContainer, onDismiss: () -> Unit) {
    val store = container.walletPurchaseStore
    // The safe cast yields null when the composition's context is not an Activity. The rows are
    // then disabled, which keeps the activity!! in the click handler from running on null.
    val activity = LocalContext.current as? Activity
    val locale = Locale.getDefault()
    val walletSummary = remember { mutableStateOf<WalletSummaryDto?>(null) }
    val balanceError = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, this runs once while the sheet stays in composition, and the balance fetch
    // finishes before loadProducts starts.
    LaunchedEffect(Unit) {
        runCatching { container.api.fetchWalletSummary() }
            .onSuccess { walletSummary.value = it }
            .onFailure { balanceError.value = heartsChoose(locale, "Не удалось загрузить баланс.", "Could not load balance.") }
        store.loadProducts(force = true)
    }
    // This restarts each time lastVerifiedBalance changes, and a null value leaves the summary
    // alone. For example, a summary with balance 10 and a verified balance of 60 gives a copy with
    // balance 60 and its other fields kept. With no summary loaded, a new WalletSummaryDto is
    // built from that balance alone.
    LaunchedEffect(store.lastVerifiedBalance) {
        store.lastVerifiedBalance?.let { walletSummary.value = walletSummary.value?.copy(balance = it) ?: WalletSummaryDto(balance = it) }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("hearts_paywall")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                heartsCoinIcon()
                Text(
                    heartsChoose(locale, "Баланс: ", "Balance: ") + walletNumber(walletSummary.value?.balance ?: 0),
                    modifier = Modifier.weight(1f).padding(start = 8.dp).testTag("hearts_paywall_balance"),
                )
                TextButton(onClick = onDismiss) { readyLabel() }
            }
            // maxByOrNull picks the first product with the most hearts, or null when the list is
            // empty.
            val best = store.products.maxByOrNull { it.hearts }
            store.products.forEach { product ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(enabled = !store.isPurchasing && activity != null) {
                        // walletSummary.value is null until the fetch succeeds, so the token
                        // passed before then is null.
                        store.purchase(activity!!, product, walletSummary.value?.appAccountToken)
                    }.padding(vertical = 10.dp).testTag("hearts_product_${product.productId}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(heartsChoose(locale, "${walletNumber(product.hearts)} сердечек", "${walletNumber(product.hearts)} hearts"), modifier = Modifier.weight(1f))
                    // With products of 100, 500 and 1200 hearts, only the 1200 row gets the label,
                    // and a lone product never does.
                    if (product == best && store.products.size > 1) bestValueLabel()
                    Text(product.priceText)
                }
            }
            if (store.isLoading) Text(heartsChoose(locale, "Загрузка…", "Loading…"), modifier = Modifier.testTag("hearts_paywall_loading"))
            store.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("hearts_paywall_error")) }
            balanceError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
