/*
 * Builds the local-data settings screens. Both storage screens start with stats of all zeros and
 * replace them once loadAndroidStorageUsageStats returns inside a LaunchedEffect. Their clearing
 * helpers get the same stats holder plus a busy flag. Switches read values from appSettingsStore
 * when composed and write through handler objects built around the store. Consent and wipe actions
 * run in a coroutine scope and report through onShowNotice.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatterySaver
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import kotlinx.coroutines.launch

// Local-data settings screens: storage and data, TargetFeed consent, Whisper debug and stores.

/** Storage and data: the summary, the roaming and low-power media switches, a link to the per-category screen, and clearing the whole cache. */
@Composable
internal fun StorageDataContent(container: AppContainer, onOpenUsage: () -> Unit, onShowNotice: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isClearing = remember { mutableStateOf(false) }
    // Zeros are shown until the load in the next line finishes.
    val stats = remember { mutableStateOf(AndroidStorageUsageStats(0, 0, 0, 0, 0, 0)) }
    // Runs once per entry into composition, using the Context taken from LocalContext.
    LaunchedEffect(Unit) { stats.value = loadAndroidStorageUsageStats(context) }
    AccountNote(stats.value.storageSummary)
    AccountNote(stats.value.networkSummary)
    val store = container.appSettingsStore
    val tint = MaterialTheme.colorScheme.primary
    // Each ToggleRowModel gets the store's current value and a handler holding the store for
    // writes; the trailing string is passed to ToggleRow with the model.
    ToggleRow(ToggleRowModel(Icons.Rounded.Download, tint, t("Автозагрузка в роуминге", "Auto-download in roaming"), store.autoDownloadInRoaming, AutoDownloadInRoamingHandler(store)), "autoDownloadInRoaming")
    ToggleRow(ToggleRowModel(Icons.Rounded.BatterySaver, tint, t("Автовоспроизведение при экономии заряда", "Autoplay in low power mode"), store.autoplayInLowPower, AutoplayInLowPowerHandler(store)), "autoplayInLowPower")
    OutlinedButton(onClick = onOpenUsage, modifier = Modifier.padding(horizontal = 16.dp).testTag("storage_open_usage")) { Text(ProfileSettingsL10n.storageUsageTitle()) }
    // The helper gets the stats holder along with the busy flag, and the button stays disabled
    // while isClearing is true.
    Button(enabled = !isClearing.value, onClick = { scope.launch { clearCacheAndReloadStorageStats(context, isClearing, onShowNotice, stats) } },
        modifier = Modifier.padding(16.dp).testTag("storage_clear_cache")) { Text(t("Очистить кэш", "Clear cache")) }
}

/** Storage usage: each cache category with its size; clear the selected ones or all of them. */
@Composable
internal fun StorageUsageContent(onShowNotice: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isClearing = remember { mutableStateOf(false) }
    // Holds the ids of the ticked categories; a set, so adding an id twice keeps one copy.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val stats = remember { mutableStateOf(AndroidStorageUsageStats(0, 0, 0, 0, 0, 0)) }
    LaunchedEffect(Unit) { stats.value = loadAndroidStorageUsageStats(context) }
    AccountNote(ProfileSettingsL10n.storageUsageSubtitle())
    // Totals are joined with a middle dot, for example "<total> · <database>".
    AccountNote(stats.value.totalLabel + " · " + stats.value.databaseLabel)
    stats.value.cacheCategories.forEach { category ->
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag("storage_category_${category.id}"), verticalAlignment = Alignment.CenterVertically) {
            Icon(category.icon, contentDescription = null, tint = category.iconColor)
            Text(category.title, modifier = Modifier.weight(1f).padding(start = 12.dp))
            Text(category.size, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.testTag("storage_size_${category.id}"))
            // Ticking adds the id and unticking removes it. With {"a"}, ticking "b" gives {"a",
            // "b"} and then unticking "a" gives {"b"}.
            Checkbox(checked = category.id in selected.value, onCheckedChange = { on -> selected.value = if (on) selected.value + category.id else selected.value - category.id },
                modifier = Modifier.testTag("storage_select_${category.id}"))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(16.dp)) {
        // Needs at least one ticked category. The helper gets the selection holder, so it can read
        // the ticked ids and change the selection.
        Button(enabled = !isClearing.value && selected.value.isNotEmpty(), onClick = { scope.launch { clearSelectedCacheCategories(context, isClearing, selected, onShowNotice, stats) } },
            modifier = Modifier.testTag("storage_clear_selected")) { Text(t("Очистить выбранное", "Clear selected")) }
        OutlinedButton(enabled = !isClearing.value, onClick = { scope.launch { clearStorageCacheCompletely(context, isClearing, onShowNotice, stats) } },
            modifier = Modifier.testTag("storage_clear_all")) { Text(t("Очистить всё", "Clear all")) }
    }
}

/** TargetFeed consent: the personal feed (targeting and slot personalization) or targeting alone. */
@Composable
internal fun TargetFeedConsentContent(container: AppContainer, onShowNotice: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val store = container.appSettingsStore
    Row(modifier = Modifier.padding(16.dp)) { ComposableSingletonsProfileAccountSecurityScreens.personalFeedExplanation() }
    // Shows Enabled only when the terms are accepted and personalization is not disabled; failing
    // either check shows Disabled.
    AccountNote(if (store.feedTermsAccepted && !store.feedPersonalizationDisabled) ProfileL10n.enabled() else ProfileL10n.disabled())
    // Both buttons pass the store and the container to their helper; which consent is written
    // depends on the helper called.
    Button(onClick = { scope.launch { persistPersonalFeedConsent(store, container, onShowNotice) } }, modifier = Modifier.padding(horizontal = 16.dp).testTag("target_feed_consent_primary")) {
        ComposableSingletonsProfileAccountSecurityScreens.enablePersonalFeedText()
    }
    OutlinedButton(onClick = { scope.launch { persistInterestsOnlyConsent(store, container, onShowNotice) } }, modifier = Modifier.padding(16.dp).testTag("target_feed_consent_secondary")) {
        Text(t("Только интересы", "Interests only"))
    }
}

/** Whisper: the chat debug log switch and wiping the local Whisper rooms, messages and verifications. */
@Composable
internal fun WhisperLocalDataContent(container: AppContainer, onShowNotice: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val store = container.appSettingsStore
    AccountNote(ProfileSettingsL10n.whisperSettingsNote())
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(t("Журналы отладки чатов", "Chat debug logs"), modifier = Modifier.weight(1f))
        // The switch is checked from the store's current value, and WhisperDebugLogsToggle(store)
        // is passed as the change callback.
        Switch(checked = store.chatDebugLogsEnabled, onCheckedChange = WhisperDebugLogsToggle(store), modifier = Modifier.testTag("whisper_debug_logs"))
    }
    // The notice runs after clearWhisperStores returns in the same coroutine, so if the wipe
    // throws, no notice is shown.
    OutlinedButton(onClick = { scope.launch { clearWhisperStores(container); onShowNotice(t("Данные Whisper удалены.", "Whisper data deleted.")) } },
        modifier = Modifier.padding(16.dp).testTag("whisper_clear_stores")) { Text(t("Удалить данные Whisper", "Delete Whisper data"), color = MaterialTheme.colorScheme.error) }
}
