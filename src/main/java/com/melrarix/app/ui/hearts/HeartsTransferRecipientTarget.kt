/*
 * Holds a hearts-transfer recipient: displayName is required, while every identifier and the
 * avatar URL may be null.
 */
package com.melrarix.app.ui.hearts

data class HeartsTransferRecipientTarget(
    val recipientId: Int? = null,
    val recipientPublicId: String? = null,
    val recipientUsername: String? = null,
    val displayName: String,
    val avatarUrl: String? = null
)
