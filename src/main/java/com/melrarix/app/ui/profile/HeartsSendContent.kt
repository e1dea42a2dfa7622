/*
 * Loads the wallet summary once, then lets the user enter a recipient and an amount and starts a
 * send in the screen's coroutine scope. The sending flag, summary, amount text and error states
 * are passed to sendHeartsSettings together with the input.
 */
package com.melrarix.app.ui.profile

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletSummaryDto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Send hearts: the wallet balance, a recipient's username and an amount, sent through sendHeartsSettings. */
@Composable
internal fun HeartsSendContent(container: AppContainer, onShowNotice: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val walletSummary = remember { mutableStateOf<WalletSummaryDto?>(null) }
    val isSending = remember { mutableStateOf(false) }
    val recipient = remember { mutableStateOf("") }
    val amountText = remember { mutableStateOf("1") }
    val errorText = remember { mutableStateOf("") }
    // Keyed on Unit, so this runs once per entry into composition. Cancellation is rethrown, so
    // leaving the screen stops the load instead of showing the balance error.
    LaunchedEffect(Unit) {
        try {
            walletSummary.value = container.api.fetchWalletSummary()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorText.value = t("Не удалось загрузить баланс", "Couldn't load balance")
        }
    }
    // Shows a dash until the summary arrives, or when loading it failed.
    AccountNote(t("Баланс: ", "Balance: ") + (walletSummary.value?.balance?.let { walletNumber(it) } ?: "—"))
    AccountField(recipient, ProfileL10n.username(), "hearts_send_recipient")
    AccountField(amountText, t("Количество", "Amount"), "hearts_send_amount")
    // Recomputed from the trimmed text on every recomposition. The button enables only for a
    // positive whole number and a non-blank recipient; "0", "-3" or "2.5" keep it disabled.
    val amount = amountText.value.trim().toIntOrNull()
    Button(
        enabled = !isSending.value && amount != null && amount > 0 && recipient.value.isNotBlank(),
        onClick = {
            errorText.value = ""
            scope.launch {
                // The recipient is trimmed and loses one leading @, so " @name" becomes "name".
                sendHeartsSettings(isSending, container, null, null, recipient.value.trim().removePrefix("@"), amount ?: 0, onShowNotice, walletSummary, amountText, errorText)
            }
        },
        modifier = Modifier.padding(16.dp).testTag("hearts_send"),
    ) { Text(t("Отправить", "Send")) }
    if (errorText.value.isNotEmpty()) Text(errorText.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp).testTag("hearts_send_error"))
}
