/*
 * Holds one referral history row, with name, status and amount all kept as strings.
 */
package com.melrarix.app.core.model

data class ReferralHistoryItemDto(
    val name: String,
    val status: String,
    val amount: String,
)
