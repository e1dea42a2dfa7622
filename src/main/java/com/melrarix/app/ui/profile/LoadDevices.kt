package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.DeviceSessionDto

/** Reloads the signed-in devices; on failure the old list stays and a notice is shown. */
internal suspend fun loadDevices(
    isLoading: MutableState<Boolean>,
    container: AppContainer,
    devices: MutableState<List<DeviceSessionDto>>,
    onShowNotice: (String) -> Unit = {},
) {
    isLoading.value = true
    runCatching { container.api.authDevices() }
        .onSuccess { devices.value = it.devices }
        .onFailure { onShowNotice(it.message ?: t("Не удалось загрузить сеансы.", "Failed to load sessions.")) }
    isLoading.value = false
}
