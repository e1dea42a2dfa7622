/*
 * Lists wallet transactions for the selected filter, one page at a time. The first page loads
 * whenever the filter changes, and further pages are appended on request. The local load function
 * is the only writer of items, hasMore and errorText, and it drops answers that arrive after the
 * filter has changed. A failed load keeps the current list and shows the error.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletTransactionItemDto
import kotlinx.coroutines.launch

/** Wallet history by filter, a page at a time (the cursor is the last item's id). */
@Composable
internal fun HeartsTransactionsContent(container: AppContainer, onOpen: (WalletTransactionItemDto) -> Unit) {
    val scope = rememberCoroutineScope()
    var filter by remember { mutableStateOf(WalletTransactionsFilterUi.All) }
    var items by remember { mutableStateOf(emptyList<WalletTransactionItemDto>()) }
    var hasMore by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    suspend fun load(cursor: Int?) {
        // The filter is captured before the request, so a late answer can be compared with the
        // filter selected now.
        val requested = filter
        runCatching { container.api.fetchWalletTransactions(cursor = cursor, filter = requested.apiValue).items }
            .onSuccess { page ->
                if (filter != requested) return@onSuccess
                // A null cursor means a first page that replaces the list; any other cursor
                // appends to it.
                items = if (cursor == null) page else items + page
                // More pages are offered only when a page has exactly 20 items. A page of 19 ends
                // the list, while a final page of exactly 20 needs one more request that returns
                // nothing.
                hasMore = page.size == 20
                errorText = null
            }
            .onFailure { errorText = it.message ?: t("Не удалось загрузить историю.", "Failed to load history.") }
    }
    // Runs again on every filter change; changing the key cancels the previous effect.
    LaunchedEffect(filter) { load(null) }
    Row(modifier = Modifier.padding(horizontal = 16.dp)) {
        WalletTransactionsFilterUi.entries.forEach { option ->
            FilterChip(
                selected = option == filter,
                onClick = { filter = option },
                label = {
                    Text(
                        when (option) {
                            WalletTransactionsFilterUi.All -> t("Все", "All")
                            WalletTransactionsFilterUi.Incoming -> t("Входящие", "Incoming")
                            WalletTransactionsFilterUi.Outgoing -> t("Исходящие", "Outgoing")
                            WalletTransactionsFilterUi.Subscriptions -> t("Подписки", "Subscriptions")
                        },
                    )
                },
                modifier = Modifier.padding(end = 6.dp).testTag("hearts_filter_${option.name}"),
            )
        }
    }
    errorText?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
    if (items.isEmpty()) AccountNote(t("Операций пока нет.", "No transactions yet."))
    items.forEach { item -> HeartsTransactionRow(item) { onOpen(item) } }
    // The cursor is the id of the last shown item, which is null only when the list is empty.
    if (hasMore) TextButton(onClick = { scope.launch { load(items.lastOrNull()?.id) } }) { Text(t("Показать ещё", "Show more")) }
}
