package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.melrarix.app.core.session.SessionStore
import com.melrarix.app.core.session.StartupConnectionMode
import com.melrarix.app.ui.connection.ConnectionModeL10n
import com.melrarix.app.ui.connection.ReserveConnectionSettingsScreen

/**
 * The settings' connection section: the channel (normal or reserve), the address the app talks to,
 * and whether the channel is asked for at each launch. The reserve entry settings open over it.
 * A new channel is applied through SessionStore, whose mode MelrarixApp follows.
 */
@Composable
internal fun ConnectionSettingsSection(sessionStore: SessionStore) {
    val mode by sessionStore.startupConnectionModeFlow.collectAsState()
    // Picking a channel or saving the reserve settings rewrites these in the store, so both re-read them.
    var askOnLaunch by remember { mutableStateOf(sessionStore.shouldAskConnectionModeOnLaunch) }
    var hasReserve by remember { mutableStateOf(sessionStore.hasReserveTransport()) }
    var showReserveSettings by remember { mutableStateOf(false) }
    val pick: (StartupConnectionMode) -> Unit = {
        sessionStore.selectStartupConnectionMode(it)
        askOnLaunch = sessionStore.shouldAskConnectionModeOnLaunch
    }
    val reserveSelected = mode == StartupConnectionMode.RESERVE || mode == StartupConnectionMode.RESERVE_TUNNEL
    Text(ProfileSettingsL10n.connectionMode(), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(start = 16.dp, top = 16.dp))
    Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = mode == StartupConnectionMode.NORMAL,
            onClick = { pick(StartupConnectionMode.NORMAL) },
            label = { Text(ProfileSettingsL10n.connectionNormal()) },
            modifier = Modifier.testTag("settings_connection_NORMAL"),
        )
        FilterChip(
            selected = reserveSelected,
            // The enhanced channel is a reserve one too: it stays as it is.
            onClick = { if (!reserveSelected) pick(StartupConnectionMode.RESERVE) },
            label = { Text(ProfileSettingsL10n.connectionReserve()) },
            enabled = hasReserve,
            modifier = Modifier.testTag("settings_connection_RESERVE"),
        )
    }
    // On a tunnel path the requests go over the reserve tunnel, whatever the API address says.
    val endpoint = sessionStore.reserveTunnelWebSocketUrl()?.takeIf { sessionStore.usesAnyReserveTunnelPath() }
        ?: sessionStore.effectiveApiBaseUrl()
    SettingsRow(SettingsRowModel(Icons.Rounded.Public, Color(0xFF3B82F6), ProfileSettingsL10n.connectionEndpoint(), endpoint), "connectionEndpoint")
    ToggleRow(
        ToggleRowModel(Icons.Rounded.Tune, Color(0xFF14B8A6), ProfileSettingsL10n.connectionAskEveryLaunch(), askOnLaunch) {
            sessionStore.shouldAskConnectionModeOnLaunch = it
            askOnLaunch = it
        },
        "connectionAskOnLaunch",
    )
    SettingsRow(SettingsRowModel(Icons.Rounded.Tune, Color(0xFF06B6D4), ConnectionModeL10n.reserveSettingsTitle(), "", onClick = { showReserveSettings = true }), "ReserveConnection")
    if (showReserveSettings) {
        Dialog(onDismissRequest = { showReserveSettings = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(modifier = Modifier.fillMaxSize()) {
                ReserveConnectionSettingsScreen(
                    sessionStore = sessionStore,
                    onDismiss = { showReserveSettings = false },
                    onSaved = {
                        hasReserve = sessionStore.hasReserveTransport()
                        askOnLaunch = sessionStore.shouldAskConnectionModeOnLaunch
                        showReserveSettings = false
                    },
                )
            }
        }
    }
}
