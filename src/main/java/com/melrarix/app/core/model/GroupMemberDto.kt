/*
 * Holds one member record as immutable data; only id is required, and every other field defaults
 * to null.
 */
package com.melrarix.app.core.model

/**
 * Nullable Booleans keep an absent value distinct from false.
 */
data class GroupMemberDto(
    val id: Int,
    val email: String? = null,
    val name: String? = null,
    val username: String? = null,
    val avatar: String? = null,
    val role: String? = null,
    val joinedAt: String? = null,
    val isPaidSubscriber: Boolean? = null,
    val subscriptionEndsAt: String? = null,
    val subscriptionPlanTitle: String? = null,
    val subscriptionIsLifetime: Boolean? = null,
    val subscriptionStatus: String? = null,
)
