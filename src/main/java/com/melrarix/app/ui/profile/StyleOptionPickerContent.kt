/*
 * Shows one StylePickerKey's options as a radio list bound directly to the shared profile style in
 * appSettingsStore. A tap writes the option id through StyleKeyAccess.set, and the next
 * recomposition reads it back as the selected row. The style held when the picker first composed
 * is kept as entryStyle. Once the Plus status arrives, a dispose effect is set up with that
 * snapshot, the status and loadedPlus.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer

/**
 * The options of one style element; a tap previews it at once. Without Plus, leaving the picker
 * puts back the style it was opened with.
 */
@Composable
internal fun StyleOptionPickerContent(container: AppContainer, key: StylePickerKey?) {
    // A null key shows a note and returns before any state is remembered, so nothing is fetched
    // and no style is snapshotted.
    if (key == null) {
        Column { ComposableSingletonsProfileAccountSecurityScreens.noStyleItemNote(this) }
        return
    }
    val store = container.appSettingsStore
    val loadedPlus = remember { mutableStateOf(false) }
    var canApplyChanges by remember { mutableStateOf(false) }
    // Taken once at first composition and kept across recompositions, so later taps do not move
    // the snapshot the dispose effect receives.
    val entryStyle = remember { store.profileStyle }
    // Only a successful fetch sets loadedPlus. On failure it stays false, so the dispose effect is
    // never installed. A missing plusActive counts as no Plus.
    LaunchedEffect(Unit) {
        runCatching { container.api.fetchReferralSummary() }.onSuccess {
            canApplyChanges = it.plusActive == true
            loadedPlus.value = true
        }
    }
    // Installed once the Plus status is known, with that status: leaving then reverts a preview without Plus.
    if (loadedPlus.value) DisposableEffect(Unit) { StyleOptionPickerDisposeEffect(canApplyChanges, store, entryStyle, loadedPlus) }
    Text(StyleKeyAccess.spec(key).title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp))
    val current = StyleKeyAccess.get(store.profileStyle, key)
    StyleKeyAccess.options(key).forEach { option ->
        Row(
            modifier = Modifier.fillMaxWidth()
                .selectable(selected = option.id == current, onClick = { store.updateProfileStyle { StyleKeyAccess.set(it, key, option.id) } })
                .padding(horizontal = 16.dp, vertical = 6.dp).testTag("style_option_${option.id}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null because the row's selectable modifier already handles the tap; both
            // read the same current id.
            RadioButton(selected = option.id == current, onClick = null)
            Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                Text(option.title)
                Text(option.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            option.swatch.forEach { color -> Box(modifier = Modifier.padding(start = 4.dp).size(16.dp).background(color, CircleShape)) }
        }
    }
}
