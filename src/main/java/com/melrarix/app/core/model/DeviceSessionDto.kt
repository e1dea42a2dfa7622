/*
 * Describes one device session: only deviceId is required, and every other field defaults to null
 * when it is not given.
 */
package com.melrarix.app.core.model

data class DeviceSessionDto(
  val deviceId: String,
  val createdAt: String? = null,
  val lastSeenAt: String? = null,
  val lastIp: String? = null,
  val lastUserAgent: String? = null,
  val deviceModel: String? = null,
  val deviceOS: String? = null,
  val deviceOSVersion: String? = null,
  val isCurrent: Boolean? = null,
)
