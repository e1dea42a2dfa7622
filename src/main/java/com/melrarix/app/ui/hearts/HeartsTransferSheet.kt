/*
 * Draws a bottom sheet for sending hearts, keeping its balance, inputs, busy flag and error in
 * remembered state that lives while the sheet is in composition. The balance is fetched once when
 * the sheet appears, and the amount and username are parsed on each recomposition to decide
 * whether Send is enabled. A click clears the error and launches one of two send helpers. Each
 * helper receives the shared busy flag, wallet summary, error state, sheet state and dismiss
 * callback, so it can report and close on its own.
 */
package com.melrarix.app.ui.hearts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import com.melrarix.app.core.model.WalletSummaryDto
import com.melrarix.app.core.model.WalletTransferRequestDto
import com.melrarix.app.ui.profile.walletNumber
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The hearts transfer sheet: the balance and an amount, sent to the given recipient through
 * sendHeartsTransferFromSheet, or, with no recipient, to a username typed here through
 * sendManualHearts. A successful send closes the sheet and shows the new balance.
 */
@Composable
fun HeartsTransferSheet(
    container: AppContainer,
    target: HeartsTransferRecipientTarget?,
    onDismiss: () -> Unit,
    onShowNotice: (String) -> Unit,
) {
    // Used for the send click and handed to the helpers, so their work is tied to this sheet's
    // time in composition.
    val scope = rememberCoroutineScope()
    // Skipping the half-open state makes the sheet open fully or not at all.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Read on every recomposition, so every text follows the current default locale.
    val locale = Locale.getDefault()
    val walletSummary = remember { mutableStateOf<WalletSummaryDto?>(null) }
    val isSending = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val username = remember { mutableStateOf("") }
    // Starts at "1", so Send is enabled at once for a known recipient.
    val amountText = remember { mutableStateOf("1") }
    // A transfer to a known user shows a gift, one typed by username a send arrow.
    val accent = if (target != null) {
        HeartsSheetAccent(Icons.Rounded.CardGiftcard, Color(0xFFEC4899), Color(0x33EC4899))
    } else {
        HeartsSheetAccent(Icons.AutoMirrored.Rounded.Send, Color(0xFF3B82F6), Color(0x333B82F6))
    }
    // Keyed on Unit, so the balance is fetched once each time the sheet enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // Any failure leaves the summary null, so the balance line reads 0 next to the error text.
        runCatching { container.api.fetchWalletSummary() }
            .onSuccess { walletSummary.value = it }
            .onFailure { errorText.value = heartsChoose(locale, "Не удалось загрузить баланс.", "Could not load balance.") }
    }
    // A swipe down or a tap outside calls onDismiss directly, while the helpers get sheetState and
    // onDismiss for their own close after a send.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("hearts_sheet")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                heartsCoinIcon()
                Text(
                    heartsChoose(locale, "Баланс: ", "Balance: ") + walletNumber(walletSummary.value?.balance ?: 0),
                    modifier = Modifier.weight(1f).padding(start = 8.dp).testTag("hearts_sheet_balance"),
                )
                // The close icon follows the same split as the accent: one icon for a typed
                // username, another for a known recipient.
                IconButton(onClick = onDismiss) { if (target == null) sendDialogCloseIcon() else giftDialogCloseIcon() }
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 8.dp)) {
                Box(modifier = Modifier.size(36.dp).background(accent.iconBackground, CircleShape), contentAlignment = Alignment.Center) {
                    Icon(accent.icon, contentDescription = null, tint = accent.iconTint)
                }
                // A known recipient's display name is the title; without one, a generic title
                // shows.
                Text(target?.displayName ?: heartsChoose(locale, "Отправить сердечки", "Send hearts"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 10.dp))
            }
            // Only a send without a recipient asks for a username, because a target already fixes
            // who receives the hearts.
            if (target == null) {
                OutlinedTextField(
                    value = username.value, onValueChange = { username.value = it }, singleLine = true,
                    label = { Text(heartsChoose(locale, "Имя пользователя", "Username")) },
                    modifier = Modifier.fillMaxWidth().testTag("hearts_sheet_username"),
                )
            }
            OutlinedTextField(
                value = amountText.value, onValueChange = { amountText.value = it }, singleLine = true,
                label = { Text(heartsChoose(locale, "Количество", "Amount")) },
                modifier = Modifier.fillMaxWidth().testTag("hearts_sheet_amount"),
            )
            // Shows a load failure or whatever a helper writes; each click clears it first.
            errorText.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("hearts_sheet_error")) }
            // Trimmed, then parsed: " 7 " gives 7, while "7.5", "abc" or a number past Int range
            // gives null and keeps Send disabled.
            val amount = amountText.value.trim().toIntOrNull()
            // The leading "@" is dropped after trimming, so " @user " becomes "user".
            val normalizedUsername = username.value.trim().removePrefix("@")
            // Enabled only when nothing is sending and the amount is a positive whole number, and,
            // without a target, the username is non-empty: an amount of 0 or an empty username
            // disables it.
            Button(
                enabled = !isSending.value && amount != null && amount > 0 && (target != null || normalizedUsername.isNotEmpty()),
                onClick = {
                    errorText.value = null
                    scope.launch {
                        if (target == null) {
                            // The amount is non-null whenever Send is enabled, so the 0 fallback
                            // only satisfies the type.
                            sendManualHearts(isSending, container, normalizedUsername, amount ?: 0, walletSummary, onShowNotice, locale, scope, onDismiss, sheetState, errorText)
                        } else {
                            // The transfer call is passed as a function from amount to new balance
                            // and names the recipient by id, public id and username; the success
                            // and self-transfer texts are built here in the current locale.
                            sendHeartsTransferFromSheet(
                                isSending,
                                { value ->
                                    container.api.transferWalletHearts(
                                        WalletTransferRequestDto(target.recipientId, target.recipientPublicId, target.recipientUsername, amount = value),
                                    ).balance
                                },
                                amount ?: 0, walletSummary, onShowNotice,
                                { balance -> heartsChoose(locale, "Сердечки отправлены. Новый баланс: ${walletNumber(balance)}", "Hearts sent. New balance: ${walletNumber(balance)}") },
                                scope, onDismiss, sheetState, locale,
                                heartsChoose(locale, "Нельзя отправлять сердечки самому себе.", "You cannot send hearts to yourself."),
                                errorText,
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("hearts_sheet_send"),
            ) { Text(heartsChoose(locale, "Отправить", "Send")) }
        }
    }
}
