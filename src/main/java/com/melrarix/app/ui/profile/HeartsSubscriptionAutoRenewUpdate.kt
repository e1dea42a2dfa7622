/*
 * Sends one subscription's new auto-renew flag to the wallet API and writes the outcome into
 * Compose state. Success puts the server's item into the list; failure restores the caller's
 * previousItems snapshot. In both cases currentId is then dropped from updatingIds.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletSubscriptionAutoRenewRequestDto
import com.melrarix.app.core.model.WalletSubscriptionItemDto

internal suspend fun heartsSubscriptionAutoRenewUpdate(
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
        val next = items.value.map { if (it.id == currentId) updated else it }
        items.value = next
        if (selectedSubscription.value?.id == currentId) {
            selectedSubscription.value = updated
        }
    }.onFailure { e ->
        items.value = previousItems
        // The exception's own message is shown first; the text passed to t is used only when that
        // message is null.
        errorText.value = e.message ?: t(
            "Не удалось обновить автопродление.",
            "Failed to update auto-renew."
        )
    }
    updatingIds.value = updatingIds.value - currentId
}
