/*
 * Loads the subscription list once and shows it with an optional details panel for the tapped
 * entry. Auto-renew changes go through the local setAutoRenew. It updates the list at once, marks
 * the id as busy and hands the request to one of two helpers, depending on whether the panel
 * started it. The helpers also receive items, selectedSubscription, updatingIds, errorText and the
 * list as it was before the change.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletSubscriptionItemDto
import kotlinx.coroutines.launch

/**
 * Paid channel subscriptions with their auto-renew switch. A switch flips at once and is put back
 * if the server refuses; a tapped subscription opens its details above the list.
 */
@Composable
internal fun HeartsSubscriptionsContent(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf(emptyList<WalletSubscriptionItemDto>()) }
    val selectedSubscription = remember { mutableStateOf<WalletSubscriptionItemDto?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // Ids with a request in flight. Their switches are disabled, in both the list and the panel,
    // until the id leaves this set.
    val updatingIds = remember { mutableStateOf(emptySet<Int>()) }
    LaunchedEffect(Unit) {
        // On failure the exception's message is shown; if it is null, nothing is shown. The list
        // stays empty, so the empty note appears as well.
        runCatching { container.api.fetchWalletSubscriptions().items }
            .onSuccess { items.value = it }
            .onFailure { errorText.value = it.message }
    }
    fun setAutoRenew(item: WalletSubscriptionItemDto, value: Boolean, fromDetails: Boolean) {
        // Captured before the change, so the helpers get the list as it was before this toggle.
        val previousItems = items.value
        updatingIds.value = updatingIds.value + item.id
        // Only the entry with the matching id changes; copy keeps its other fields.
        items.value = previousItems.map { if (it.id == item.id) it.copy(autoRenew = value) else it }
        scope.launch {
            if (fromDetails) {
                // A toggle from the panel also updates the panel's own copy, so its switch moves
                // before the server answers.
                selectedSubscription.value = item.copy(autoRenew = value)
                heartsSubscriptionAutoRenewUpdateSelected(item.id, container, value, items, selectedSubscription, previousItems, errorText, updatingIds)
            } else {
                heartsSubscriptionAutoRenewUpdate(item.id, container, value, items, selectedSubscription, previousItems, errorText, updatingIds)
            }
        }
    }
    errorText.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
    // The panel shows a snapshot taken on tap; in this function, only toggles made from the panel
    // update it.
    selectedSubscription.value?.let { selected ->
        Column(modifier = Modifier.padding(16.dp).testTag("hearts_subscription_details")) {
            // Without a group name, falls back to "#" plus the group id, for example "#42".
            Text(selected.groupName ?: "#${selected.groupId}", style = MaterialTheme.typography.titleMedium)
            // A missing plan title, price, period end or next charge is dropped, so only known
            // fields appear.
            listOfNotNull(
                selected.planTitle,
                selected.planPriceStars?.let { t("Цена: ", "Price: ") + walletNumber(it) },
                t("Статус: ", "Status: ") + selected.status,
                selected.currentPeriodEnd?.let { t("Оплачено до: ", "Paid until: ") + it },
                selected.nextChargeAt?.let { t("Следующее списание: ", "Next charge: ") + it },
            ).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Lifetime subscriptions get no auto-renew switch, here and in the list.
            if (!selected.isLifetime) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(t("Автопродление", "Auto-renew"), modifier = Modifier.weight(1f))
                    Switch(checked = selected.autoRenew, enabled = selected.id !in updatingIds.value, onCheckedChange = { setAutoRenew(selected, it, true) })
                }
            }
        }
    }
    if (items.value.isEmpty()) AccountNote(t("Подписок пока нет.", "No subscriptions yet."))
    items.value.forEach { item ->
        Row(
            modifier = Modifier.fillMaxWidth().clickable { selectedSubscription.value = item }.padding(horizontal = 16.dp, vertical = 8.dp).testTag("hearts_subscription_${item.id}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(item.groupName ?: "#${item.groupId}")
                // Joins the plan title and status with a middle dot, skipping any missing part.
                Text(listOfNotNull(item.planTitle, item.status).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
            if (!item.isLifetime) {
                Switch(
                    checked = item.autoRenew,
                    enabled = item.id !in updatingIds.value,
                    onCheckedChange = { setAutoRenew(item, it, false) },
                    modifier = Modifier.testTag("hearts_subscription_auto_renew_${item.id}"),
                )
            }
        }
    }
}
