/*
 * Wraps a list of device sessions, which defaults to an empty list rather than null.
 */
package com.melrarix.app.core.model

data class DeviceSessionsResponse(
  val devices: List<DeviceSessionDto> = emptyList(),
)
