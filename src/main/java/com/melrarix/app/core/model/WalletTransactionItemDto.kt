/*
 * Holds one wallet history entry as immutable values with no logic.
 */
package com.melrarix.app.core.model

/**
 * Only id, source, type, title, amount and createdAt lack defaults; isCredit defaults to false,
 * the rest to null.
 */
data class WalletTransactionItemDto(
    val id: Int,
    val publicId: String? = null,
    val source: String,
    val type: String,
    val title: String,
    val subtitle: String? = null,
    val amount: Int,
    val isCredit: Boolean = false,
    val createdAt: String,
    val subscriptionId: Int? = null,
    val subscriptionGroupId: Int? = null,
    val subscriptionPlanId: Int? = null,
    val transferKind: String? = null,
    val transferMediaId: Int? = null,
    val counterparty: WalletCounterpartyDto? = null,
)
