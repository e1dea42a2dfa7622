/*
 * Holds the IronCircle switch, the list of other signed-in devices and a sign-out button, each
 * driven by its own flag and run in the screen's coroutine scope. The switch starts from the user
 * passed in. The device list loads once on entry through reloadDevices. Revoke and self sign-out
 * are handed the device list state and the logout callback so they can act on the screen.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.DeviceSessionDto
import com.melrarix.app.core.model.UserDto
import kotlinx.coroutines.launch

/**
 * Privacy and safety: the IronCircle switch (optimistic, reverted by updateIronCircle on
 * failure), the signed-in devices with revoke, and signing this device out.
 */
@Composable
internal fun PrivacySettingsContent(container: AppContainer, user: UserDto, onUserUpdated: (UserDto) -> Unit, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded once from the user passed in; a null setting counts as off, and later changes to user
    // do not reseed it.
    val ironCircleEnabled = remember { mutableStateOf(user.ironCircleEnabled == true) }
    val isUpdatingIronCircle = remember { mutableStateOf(false) }
    val devicesLoading = remember { mutableStateOf(false) }
    val devices = remember { mutableStateOf(emptyList<DeviceSessionDto>()) }
    val isSelfRevoking = remember { mutableStateOf(false) }
    // Runs once on entry, filling devices through the shared loading flag.
    LaunchedEffect(Unit) { reloadDevices(devicesLoading, container, devices) }
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(ProfileSettingsL10n.privacyIronCircleTitle())
            Text(if (ironCircleEnabled.value) ProfileSettingsL10n.privacyIronCircleOn() else ProfileSettingsL10n.privacyIronCircleOff(),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The new value is shown right away and the switch stays disabled until updateIronCircle,
        // which also gets that value, finishes.
        Switch(checked = ironCircleEnabled.value, enabled = !isUpdatingIronCircle.value, onCheckedChange = { value ->
            ironCircleEnabled.value = value
            isUpdatingIronCircle.value = true
            scope.launch { updateIronCircle(user, ironCircleEnabled, isUpdatingIronCircle, container, onUserUpdated, value) }
        }, modifier = Modifier.testTag("privacy_iron_circle"))
    }
    // This device is left out of the list; a null isCurrent counts as another device and is
    // listed.
    devices.value.filter { it.isCurrent != true }.forEach { device ->
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Model and OS are joined by a space, and the raw device id is shown when both are
            // null.
            Text(listOfNotNull(device.deviceModel, device.deviceOS).joinToString(" ").ifEmpty { device.deviceId }, modifier = Modifier.weight(1f))
            // The revoke helper receives the loading flag and the list, so it can update the rows
            // after ending the session.
            TextButton(onClick = { scope.launch { privacyDeviceRevoke(container, device, devicesLoading, devices) } }, modifier = Modifier.testTag("privacy_revoke_${device.deviceId}"),
                content = ComposableSingletonsProfileAccountSecurityScreens.endSessionButtonText)
        }
    }
    // Disabled while the self sign-out runs; onLogout is handed to privacySelfRevoke and is not
    // called directly here.
    OutlinedButton(enabled = !isSelfRevoking.value, onClick = { scope.launch { privacySelfRevoke(onLogout, isSelfRevoking, container) } },
        modifier = Modifier.padding(16.dp).testTag("privacy_self_revoke")) { Text(t("Выйти на этом устройстве", "Sign out on this device"), color = MaterialTheme.colorScheme.error) }
}
