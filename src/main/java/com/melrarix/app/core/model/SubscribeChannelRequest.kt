/*
 * Subscription request pairing a plan id with an idempotency key, with the invite code optional.
 */
package com.melrarix.app.core.model

data class SubscribeChannelRequest(
    val planId: Int,
    val idempotencyKey: String,
    val inviteCode: String? = null,
)
