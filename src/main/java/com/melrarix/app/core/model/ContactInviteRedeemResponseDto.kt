/*
 * Result of redeeming an invite; all four fields are nullable and default to null.
 */
package com.melrarix.app.core.model

data class ContactInviteRedeemResponseDto(
    val ok: Boolean? = null,
    val chatId: Int? = null,
    val alreadyRedeemed: Boolean? = null,
    val approved: Boolean? = null
)
