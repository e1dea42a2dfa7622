/*
 * Carries a partial set of group settings, from name and avatar to paid access and its grace days,
 * in one object.
 */
package com.melrarix.app.core.model

/**
 * Every property is nullable and defaults to null, so a caller can fill in only the settings it
 * names.
 */
data class UpdateGroupRequest(
    val name: String? = null,
    val username: String? = null,
    val description: String? = null,
    val avatar: String? = null,
    val visibility: String? = null,
    val showChannelInProfile: Boolean? = null,
    val showChannelUnderVideo: Boolean? = null,
    val commentsEnabled: Boolean? = null,
    val contentProtectionEnabled: Boolean? = null,
    val isPaid: Boolean? = null,
    val paidGraceDays: Int? = null
)
