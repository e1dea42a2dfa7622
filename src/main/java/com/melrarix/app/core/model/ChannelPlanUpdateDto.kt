/*
 * Matches the fields of ChannelPlanDto, except that id may be null and isActive defaults to true.
 */
package com.melrarix.app.core.model

data class ChannelPlanUpdateDto(
    val id: Int? = null,
    val title: String? = null,
    val priceStars: Int,
    val periodDays: Int? = null,
    val isLifetime: Boolean,
    val isActive: Boolean = true,
    val sortOrder: Int,
)
