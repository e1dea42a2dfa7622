/*
 * Describes a plan priced in priceStars, with a nullable periodDays, an isLifetime flag and a
 * sortOrder.
 */
package com.melrarix.app.core.model

data class ChannelPlanDto(
    val id: Int,
    val title: String? = null,
    val priceStars: Int,
    val periodDays: Int? = null,
    val isLifetime: Boolean,
    val isActive: Boolean,
    val sortOrder: Int,
)
