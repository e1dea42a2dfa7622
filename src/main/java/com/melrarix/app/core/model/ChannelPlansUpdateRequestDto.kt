/*
 * Update payload: the plan list is required, and each channel setting is null unless passed.
 */
package com.melrarix.app.core.model

data class ChannelPlansUpdateRequestDto(
    val plans: List<com.melrarix.app.core.model.ChannelPlanUpdateDto>,
    val isPaid: Boolean? = null,
    val paidGraceDays: Int? = null,
    val trialDays: Int? = null,
    val showPaidBadge: Boolean? = null
)
