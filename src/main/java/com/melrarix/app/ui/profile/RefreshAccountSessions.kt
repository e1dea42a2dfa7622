/*
 * Reloads the device session list by passing the loading flag, device list state and notice
 * callback straight to loadDevices.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.DeviceSessionDto

suspend fun refreshAccountSessions(
    isLoading: MutableState<Boolean>,
    container: AppContainer,
    devices: MutableState<List<DeviceSessionDto>>,
    onShowNotice: (String) -> Unit
) {
    loadDevices(isLoading, container, devices, onShowNotice)
}
