package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.DeviceSessionDto

internal suspend fun privacyDeviceRevoke(
    container: AppContainer,
    device: DeviceSessionDto,
    devicesLoading: MutableState<Boolean>,
    devices: MutableState<List<DeviceSessionDto>>,
) {
    // A failed revoke is ignored; the device list is reloaded either way.
    runCatching { container.api.revokeDevice(device.deviceId) }
    // The list is refetched rather than dropping the device locally, so it reflects whatever the
    // revoke actually did.
    reloadDevices(
        devicesLoading,
        container,
        devices,
    )
}
