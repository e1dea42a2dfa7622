/*
 * Sends hearts to a recipient named by username through the container's API. On success it stores
 * the response balance in the shared wallet summary and closes the sheet with a success notice
 * that shows that balance. On failure it shows an error matched to the server text. Unlike the
 * sheet variant, the request and every message text are built here, and isSending is set for the
 * whole call.
 */
package com.melrarix.app.ui.hearts

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletSummaryDto
import com.melrarix.app.core.model.WalletTransferRequestDto
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.ui.profile.walletNumber
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendManualHearts(
    isSending: MutableState<Boolean>,
    container: AppContainer,
    normalizedUsername: String,
    amount: Int,
    walletSummary: MutableState<WalletSummaryDto?>,
    onShowNotice: (String) -> Unit,
    locale: Locale,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    sheetState: SheetState,
    errorText: MutableState<String?>
) {
    isSending.value = true
    runCatching {
        // normalizedUsername goes into the request unchanged, and no further normalization happens
        // in this function.
        container.api.transferWalletHearts(
            WalletTransferRequestDto(
                recipientUsername = normalizedUsername,
                amount = amount
            )
        )
    }.onSuccess { response ->
        walletSummary.value = walletSummary.value?.copy(balance = response.balance)
            ?: WalletSummaryDto(balance = response.balance)
        // The success notice with the formatted balance is not shown directly here but passed to
        // dismissSheet as its callback.
        dismissSheet(scope = scope, onDismiss = onDismiss, sheetState = sheetState) {
            onShowNotice(
                heartsChoose(
                    locale,
                    "Сердечки отправлены. Новый баланс: ${walletNumber(response.balance)}",
                    "Hearts sent. New balance: ${walletNumber(response.balance)}"
                )
            )
        }
    }.onFailure { throwable ->
        val text = ApiErrorParser.toMessage(throwable)
        // Server text is matched in order and case-insensitively, and insufficient funds is
        // detected by an English word or a Russian word. Anything unmatched is displayed as
        // ApiErrorParser returned it.
        errorText.value = when {
            text.contains("Restricted bonus hearts", ignoreCase = true) ->
                heartsChoose(
                    locale,
                    "Бонусные сердечки нельзя отправлять другим пользователям.",
                    "Restricted bonus hearts cannot be sent to other users."
                )
            text.contains("Insufficient", ignoreCase = true) || text.contains("Недостаточно", ignoreCase = true) ->
                heartsChoose(
                    locale,
                    "Недостаточно сердечек для перевода.",
                    "Not enough hearts to transfer."
                )
            // Here self-transfer errors get fixed Russian and English texts instead of a
            // caller-supplied message.
            text.contains("Same recipient", ignoreCase = true) || text.contains("Cannot gift yourself", ignoreCase = true) ->
                heartsChoose(
                    locale,
                    "Нельзя отправлять сердечки самому себе.",
                    "You cannot send hearts to yourself."
                )
            else -> text
        }
    }
    // This is cleared after either branch finishes, so the sending flag does not stay set after a
    // failed request.
    isSending.value = false
}
