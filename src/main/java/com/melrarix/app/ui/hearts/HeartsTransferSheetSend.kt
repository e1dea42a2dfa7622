/*
 * Runs one hearts send from a sheet through a caller-supplied send function. On success it stores
 * the returned balance in the shared wallet summary and closes the sheet before showing a success
 * notice. On failure it maps the server error to displayed text. isSending is set for the whole
 * call.
 */
package com.melrarix.app.ui.hearts

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.model.WalletSummaryDto
import com.melrarix.app.core.network.ApiErrorParser
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendHeartsTransferFromSheet(
    isSending: MutableState<Boolean>,
    onSendAmount: suspend (Int) -> Int,
    amount: Int,
    walletSummary: MutableState<WalletSummaryDto?>,
    onShowNotice: (String) -> Unit,
    successMessage: (Int) -> String,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    sheetState: SheetState,
    locale: Locale,
    selfTransferMessage: String,
    errorText: MutableState<String?>
) {
    isSending.value = true
    // runCatching turns a thrown exception into the failure branch, so a failed send still reaches
    // the isSending reset below.
    runCatching {
        onSendAmount(amount)
    }.onSuccess { balance ->
        walletSummary.value = walletSummary.value?.copy(balance = balance)
            ?: WalletSummaryDto(balance = balance)
        // The returned Int is treated as the new balance, so a balance of 50 gives
        // successMessage(50). The notice is passed to dismissSheet as a callback rather than shown
        // here, and a missing summary is built from the balance alone.
        dismissSheet(scope = scope, onDismiss = onDismiss, sheetState = sheetState) {
            onShowNotice(successMessage(balance))
        }
    }.onFailure { throwable ->
        val message = ApiErrorParser.toMessage(throwable)
        errorText.value = when {
            // Checks run in order and the first match wins, ignoring case. A message that contains
            // both "Restricted bonus hearts" and "Insufficient" gets the bonus text.
            message.contains("Restricted bonus hearts", ignoreCase = true) ->
                heartsChoose(
                    locale,
                    "Бонусные сердечки нельзя отправлять другим пользователям.",
                    "Restricted bonus hearts cannot be sent to other users."
                )
            message.contains("Insufficient", ignoreCase = true) || message.contains("Недостаточно", ignoreCase = true) ->
                heartsChoose(
                    locale,
                    "Недостаточно сердечек для отправки.",
                    "Not enough hearts to send."
                )
            // The self-transfer wording comes from the caller. Unmatched messages are shown as the
            // parser returned them.
            message.contains("Same recipient", ignoreCase = true) || message.contains("Cannot gift yourself", ignoreCase = true) ->
                selfTransferMessage
            else -> message
        }
    }
    isSending.value = false
}
