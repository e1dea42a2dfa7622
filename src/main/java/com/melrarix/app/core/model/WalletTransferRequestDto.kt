/*
 * Only amount is required; the three recipient fields, purpose, mediaId and donationContext all
 * default to null.
 */
package com.melrarix.app.core.model

data class WalletTransferRequestDto(
    val recipientId: Int? = null,
    val recipientPublicId: String? = null,
    val recipientUsername: String? = null,
    val amount: Int,
    val purpose: String? = null,
    val mediaId: Int? = null,
    val donationContext: String? = null,
)
