/*
 * Hands its loading flag, container and device list straight to loadDevices, passing
 * devicesLoading as isLoading, and adds no logic of its own.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.DeviceSessionDto

internal suspend fun reloadDevices(
    devicesLoading: MutableState<Boolean>,
    container: AppContainer,
    devices: MutableState<List<DeviceSessionDto>>
) {
    loadDevices(
        isLoading = devicesLoading,
        container = container,
        devices = devices
    )
}
