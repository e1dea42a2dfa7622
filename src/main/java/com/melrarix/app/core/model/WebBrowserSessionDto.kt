/*
 * Holds one session record keyed by a required deviceId; every other field is nullable and
 * defaults to null, and timestamps stay unparsed strings.
 */
package com.melrarix.app.core.model

data class WebBrowserSessionDto(
    val deviceId: String,
    val createdAt: String? = null,
    val lastSeenAt: String? = null,
    val lastIp: String? = null,
    val lastUserAgent: String? = null,
    val deviceModel: String? = null,
    val deviceOS: String? = null,
    val deviceOSVersion: String? = null,
    val revokedAt: String? = null,
    val endedAt: String? = null,
    val isCurrent: Boolean? = null,
    val isActive: Boolean? = null,
)
