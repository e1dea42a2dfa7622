/*
 * Edits publish defaults in local state seeded from the settings store, then overwritten by the
 * server's values once the fetch succeeds. The radio rows and toggles change only that local
 * state. Nothing is sent until Save launches savePrivacyMediaDefaults with every holder, the store
 * and the message slots. Error and success texts are shown only when set.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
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
import kotlinx.coroutines.launch

/**
 * Publish defaults for new videos (audience, shown in the profile, likes, comments, reposts),
 * loaded from the server and saved there for the existing videos too.
 */
@Composable
internal fun PrivacyMediaDefaultsContent(container: AppContainer) {
    // Seeding from the store means the first frame shows the last stored choices before any
    // network reply.
    val store = container.appSettingsStore
    val scope = rememberCoroutineScope()
    val audience = remember { mutableStateOf(store.publishDefaultAudience) }
    val showInProfile = remember { mutableStateOf(store.publishShowInProfile) }
    val allowLikes = remember { mutableStateOf(store.publishAllowLikes) }
    val allowComments = remember { mutableStateOf(store.publishAllowComments) }
    val allowReposts = remember { mutableStateOf(store.publishAllowReposts) }
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    // Runs once on entry; applyLocal receives the state holders, the store and the server
    // settings.
    LaunchedEffect(Unit) {
        // A failed fetch shows no error, and the stored values stay on screen.
        runCatching { container.api.fetchPublishSettings() }
            .onSuccess { applyLocal(store, audience, showInProfile, allowLikes, allowComments, allowReposts, it.settings) }
    }
    // The stored strings are "everyone", "followers" and "private"; any other value leaves no
    // radio selected.
    listOf(
        SettingsChoiceRowModel(t("Все", "Everyone"), selected = audience.value == "everyone", onClick = { audience.value = "everyone" }),
        SettingsChoiceRowModel(t("Подписчики", "Followers"), selected = audience.value == "followers", onClick = { audience.value = "followers" }),
        SettingsChoiceRowModel(t("Только я", "Only me"), selected = audience.value == "private", onClick = { audience.value = "private" }),
    ).forEachIndexed { index, choice ->
        Row(
            modifier = Modifier.fillMaxWidth().selectable(selected = choice.selected, onClick = choice.onClick).padding(horizontal = 16.dp).testTag("media_defaults_audience_$index"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The radio gets no click handler, so the selectable row takes the click and the whole
            // row is the target.
            RadioButton(selected = choice.selected, onClick = null)
            Text(choice.title)
        }
    }
    // All four toggles share the primary color and the same icon.
    val tint = MaterialTheme.colorScheme.primary
    // Each pair's first part becomes the test tag suffix, for example "media_defaults_allowLikes".
    listOf(
        "showInProfile" to ToggleRowModel(Icons.Rounded.Public, tint, t("Показывать в профиле", "Show in profile"), showInProfile.value) { showInProfile.value = it },
        "allowLikes" to ToggleRowModel(Icons.Rounded.Public, tint, t("Разрешить лайки", "Allow likes"), allowLikes.value) { allowLikes.value = it },
        "allowComments" to ToggleRowModel(Icons.Rounded.Public, tint, t("Разрешить комментарии", "Allow comments"), allowComments.value) { allowComments.value = it },
        "allowReposts" to ToggleRowModel(Icons.Rounded.Public, tint, t("Разрешить репосты", "Allow reposts"), allowReposts.value) { allowReposts.value = it },
    ).forEach { (tag, row) -> ToggleRow(row, "media_defaults_$tag") }
    // Neither message is cleared here; both are handed to the save helper.
    errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
    successMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp).testTag("media_defaults_saved")) }
    // Disabled while a save runs, which blocks a second overlapping request from this button.
    Button(
        enabled = !isSaving.value,
        onClick = { scope.launch { savePrivacyMediaDefaults(isSaving, errorMessage, successMessage, container, audience, showInProfile, allowLikes, allowComments, allowReposts, store) } },
        modifier = Modifier.padding(16.dp).testTag("media_defaults_save"),
    ) { Text(t("Сохранить", "Save")) }
}
