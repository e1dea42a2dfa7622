package com.melrarix.app.core.model

// --- Монетизация каналов/групп ------------------------------

data class ChannelPlansResponseDto(
    val groupId: Int,
    val isPaid: Boolean,
    val paidGraceDays: Int,
    val trialDays: Int? = null,
    val showPaidBadge: Boolean? = null,
    val isOwner: Boolean,
    val plans: List<com.melrarix.app.core.model.ChannelPlanDto> = emptyList(),
    val subscription: com.melrarix.app.core.model.ChannelSubscriptionDto? = null
)
