/*
 * Revokes one device session through the API, then reloads the device list; a failure only raises
 * a notice and does not stop the reload.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.DeviceSessionDto

suspend fun revokeAccountSession(
    container: AppContainer,
    device: DeviceSessionDto,
    onShowNotice: (String) -> Unit,
    isLoading: MutableState<Boolean>,
    devices: MutableState<List<DeviceSessionDto>>
) {
    runCatching { container.api.revokeDevice(device.deviceId) }
        .onFailure {
            onShowNotice(it.message ?: t("Не удалось отключить сеанс.", "Failed to revoke session."))
        }
    // Runs after success and failure alike.
    loadDevices(isLoading, container, devices, onShowNotice)
}
