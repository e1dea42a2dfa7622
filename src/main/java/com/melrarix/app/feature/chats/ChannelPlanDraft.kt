/*
 * Holds one channel plan while it is being edited: a local id, an optional remote id, the title,
 * the price as text and the period.
 */
package com.melrarix.app.feature.chats

internal data class ChannelPlanDraft(
    val localId: String,
    val remoteId: Int?,
    val title: String,
    val priceText: String,
    val period: ChannelPlanPeriod,
)
