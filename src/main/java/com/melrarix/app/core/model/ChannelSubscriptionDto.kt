/*
 * Subscription record: only id is required, and period end and grace-until stay unparsed strings.
 */
package com.melrarix.app.core.model

data class ChannelSubscriptionDto(
    val id: Int,
    val status: String? = null,
    val planId: Int? = null,
    val isLifetime: Boolean? = null,
    val currentPeriodEnd: String? = null,
    val graceUntil: String? = null,
    val autoRenew: Boolean? = null
)
