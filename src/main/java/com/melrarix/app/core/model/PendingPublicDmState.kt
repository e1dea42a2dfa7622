/*
 * Holds a pending public DM's entry kind, policy mode, heart price and optional receiver details.
 */
package com.melrarix.app.core.model

data class PendingPublicDmState(
    val entryKind: PaidPublicDmEntryKind,
    val mode: PublicDmPolicyMode,
    val priceHearts: Int,
    val receiverName: String? = null,
    val receiverUsername: String? = null,
    val receiverAvatarUrl: String? = null
) {
    /**
     * False for ALLOW_ALL or for a price of 0 or below.
     */
    val requiresPaidPreChat: Boolean
        get() = mode != PublicDmPolicyMode.ALLOW_ALL && priceHearts > 0
}
