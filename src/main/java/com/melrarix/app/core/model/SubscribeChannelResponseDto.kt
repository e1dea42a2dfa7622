/*
 * Subscribe reply in which every field is nullable and defaults to null.
 */
package com.melrarix.app.core.model

data class SubscribeChannelResponseDto(
    val ok: Boolean? = null,
    val subscription: ChannelSubscriptionDto? = null,
    val paymentId: Int? = null,
)
