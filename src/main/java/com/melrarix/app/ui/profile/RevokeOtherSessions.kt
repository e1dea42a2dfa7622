/*
 * Revokes each listed device in turn, then reloads the device list so the screen reflects what the
 * server actually removed.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.DeviceSessionDto

internal suspend fun revokeOtherSessions(
  otherDevices: List<DeviceSessionDto>,
  isRevokingAll: MutableState<Boolean>,
  container: AppContainer,
  isLoading: MutableState<Boolean>,
  devices: MutableState<List<DeviceSessionDto>>,
  onShowNotice: (String) -> Unit,
) {
  // Stays true for the whole sequence, including the reload.
  isRevokingAll.value = true
  // A failure on one device is ignored; the list is reloaded afterwards.
  otherDevices.forEach { device ->
    runCatching { container.api.revokeDevice(deviceId = device.deviceId) }
  }
  // The reload uses its own isLoading flag and reports through onShowNotice.
  loadDevices(
    isLoading = isLoading,
    container = container,
    devices = devices,
    onShowNotice = onShowNotice,
  )
  // Reset only once the reload has returned.
  isRevokingAll.value = false
}
