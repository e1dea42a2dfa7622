/*
 * Sends hearts to another user through the wallet transfer API and mirrors the outcome into
 * Compose state. The recipient id, public id and username are passed through as given. Success
 * updates the balance, resets the amount field and shows a notice; failure maps known server
 * messages to localized errorText.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.WalletSummaryDto
import com.melrarix.app.core.model.WalletTransferRequestDto

internal suspend fun sendHeartsSettings(
    isSending: MutableState<Boolean>,
    container: AppContainer,
    recipientId: Int?,
    recipientPublicId: String?,
    recipientUsername: String?,
    amount: Int,
    onShowNotice: (String) -> Unit,
    walletSummary: MutableState<WalletSummaryDto?>,
    amountText: MutableState<String>,
    errorText: MutableState<String>
) {
    isSending.value = true
    runCatching {
        container.api.transferWalletHearts(
            WalletTransferRequestDto(
                recipientId = recipientId,
                recipientPublicId = recipientPublicId,
                recipientUsername = recipientUsername,
                amount = amount
            )
        )
    }.onSuccess { response ->
        walletSummary.value = walletSummary.value?.copy(balance = response.balance)
        // Resets the amount field to "1". The balance update above leaves a null summary null, so
        // no summary is created here.
        amountText.value = "1"
        onShowNotice(
            t(
                "Сердечки отправлены. Новый баланс: ${walletNumber(
                    response.balance
                )}",
                "Hearts sent. New balance: ${walletNumber(response.balance)}"
            )
        )
    }.onFailure { error ->
        errorText.value = when {
            // Messages are matched by substring, ignoring case. The restricted-bonus check comes
            // first, so a message that contains both phrases gets this text.
            error.message?.contains("Restricted bonus hearts", ignoreCase = true) == true -> {
                t(
                    "Бонусные сердечки нельзя отправлять другим пользователям.",
                    "Restricted bonus hearts cannot be sent to other users."
                )
            }

            error.message?.contains("Insufficient", ignoreCase = true) == true -> {
                t("Недостаточно сердечек для отправки.", "Not enough hearts to send.")
            }

            else -> error.message ?: t("Не удалось отправить сердечки.", "Could not send hearts.")
        }
    }
    isSending.value = false
}
