/*
 * Shows a transaction's row followed by its date, type, reference and counterparty as notes, and
 * shows nothing when there is no transaction.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.Composable
import com.melrarix.app.core.model.WalletTransactionItemDto

/** The fields of one transaction as the wallet history holds them. */
@Composable
internal fun HeartsTransactionDetailContent(item: WalletTransactionItemDto?) {
    if (item == null) return
    // The shared row is reused here with a click that does nothing.
    HeartsTransactionRow(item) {}
    listOfNotNull(
        t("Дата: ", "Date: ") + item.createdAt,
        t("Тип: ", "Type: ") + item.type,
        item.publicId?.let { t("Номер: ", "Reference: ") + it },
        item.counterparty?.let { party -> t("Контрагент: ", "Counterparty: ") + listOfNotNull(party.name, party.username?.let { "@$it" }).joinToString(" ") },
    ).forEach { AccountNote(it) }
}
