/*
 * Variant for a subscription the user has selected: on success the returned item always overwrites
 * selectedSubscription, and on failure both the list and the selection rewind to the previousItems
 * snapshot.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletSubscriptionAutoRenewRequestDto
import com.melrarix.app.core.model.WalletSubscriptionItemDto

internal suspend fun heartsSubscriptionAutoRenewUpdateSelected(
    currentId: Int,
    container: AppContainer,
    newValue: Boolean,
    items: MutableState<List<WalletSubscriptionItemDto>>,
    selectedSubscription: MutableState<WalletSubscriptionItemDto?>,
    previousItems: List<WalletSubscriptionItemDto>,
    errorText: MutableState<String?>,
    updatingIds: MutableState<Set<Int>>
) {
    runCatching {
        container.api.updateWalletSubscriptionAutoRenew(currentId, WalletSubscriptionAutoRenewRequestDto(newValue))
    }.onSuccess { updated ->
        items.value = items.value.map { if (it.id == currentId) updated else it }
        selectedSubscription.value = updated
    }.onFailure { e ->
        items.value = previousItems
        // Restore the selection from the list as it was before the update
        selectedSubscription.value = previousItems.firstOrNull { it.id == currentId }
        errorText.value = e.message ?: t(
            "Не удалось обновить автопродление.",
            "Failed to update auto-renew."
        )
    }
    // Runs after either branch has written items and the selection, so the id stops counting as
    // busy whatever the outcome.
    updatingIds.value = updatingIds.value - currentId
}
