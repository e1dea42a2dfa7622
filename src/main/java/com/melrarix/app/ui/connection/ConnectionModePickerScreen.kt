package com.melrarix.app.ui.connection

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.session.StartupConnectionMode

/**
 * First-launch picker: one card per channel on offer. The reserve entry settings open
 * from here, so a reserve address can be set or changed before any channel is chosen.
 */
@Composable
fun ConnectionModePickerScreen(
    hasReserveTransport: Boolean,
    experimentalReserveTunnelAvailable: Boolean,
    onSelectMode: (StartupConnectionMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The app's one SessionStore, so saved settings reach the store the rest of the app reads.
    val sessionStore = remember(context) { AppContainer.from(context).sessionStore }
    var showReserveSettings by rememberSaveable { mutableStateOf(false) }
    // Saving the settings can change what is on offer; the caller's values are read only when it
    // recomposes, so the picker keeps its own copy that a save refreshes.
    var hasReserve by remember(hasReserveTransport) { mutableStateOf(hasReserveTransport) }
    var hasEnhanced by remember(experimentalReserveTunnelAvailable) { mutableStateOf(experimentalReserveTunnelAvailable) }

    if (showReserveSettings) {
        ReserveConnectionSettingsScreen(
            sessionStore = sessionStore,
            onDismiss = { showReserveSettings = false },
            onSaved = {
                hasReserve = sessionStore.hasReserveTransport()
                hasEnhanced = sessionStore.experimentalReserveTunnelAvailable()
                showReserveSettings = false
            },
            modifier = modifier,
        )
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = ConnectionModeL10n.startupTitle(), style = MaterialTheme.typography.headlineLarge)
        Text(
            text = ConnectionModeL10n.startupSubtitle(hasReserve = hasReserve, hasEnhanced = hasEnhanced),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        ModeCard(
            title = ConnectionModeL10n.normalChannelTitle(),
            subtitle = ConnectionModeL10n.normalChannelSubtitle(),
            tag = "connection_mode_NORMAL",
            onClick = { onSelectMode(StartupConnectionMode.NORMAL) },
        )
        if (hasReserve) {
            ModeCard(
                title = ConnectionModeL10n.reserveChannelTitle(),
                subtitle = ConnectionModeL10n.reserveChannelSubtitle(),
                tag = "connection_mode_RESERVE",
                onClick = { onSelectMode(StartupConnectionMode.RESERVE) },
            )
        }
        if (hasEnhanced) {
            ModeCard(
                title = ConnectionModeL10n.enhancedChannelTitle(),
                subtitle = ConnectionModeL10n.enhancedChannelSubtitle(),
                tag = "connection_mode_RESERVE_TUNNEL",
                onClick = { onSelectMode(StartupConnectionMode.RESERVE_TUNNEL) },
            )
        }
        TextButton(
            onClick = { showReserveSettings = true },
            modifier = Modifier.testTag("connection_reserve_settings"),
        ) {
            Text(ConnectionModeL10n.reserveSettingsTitle())
        }
    }
}

@Composable
private fun ModeCard(title: String, subtitle: String, tag: String, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .clickable(onClick = onClick),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            Text(text = subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
