/*
 * Update reply whose plans default to an empty list when not passed.
 */
package com.melrarix.app.core.model

data class ChannelPlansUpdateResponseDto(
    val ok: Boolean? = null,
    val plans: List<com.melrarix.app.core.model.ChannelPlanDto> = emptyList()
)
