/*
 * Lists the style elements of one place, chosen by matching StylePickerKey names against a prefix
 * derived from the destination, and shows each element's current choice from the shared profile
 * style. Choices are made in the picker and land in appSettingsStore at once; this screen only
 * reads them. The Plus status from the referral summary gates both the Save button and the dispose
 * effect that receives the style snapshotted on entry. Save uploads the whole current style, not
 * only this place's keys.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UpdateProfileRequest
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser
import kotlinx.coroutines.launch

/**
 * One customisable place (profile, chat or FindME): its elements with the chosen option, each
 * opening the option picker. Choices preview at once; saving sends the style to the profile, which
 * needs Plus. Without Plus, leaving the screen puts back the style it was opened with.
 */
@Composable
internal fun StyleSectionContent(
    container: AppContainer,
    destination: ProfileSettingsDestination,
    onOpenPicker: (StylePickerKey) -> Unit,
    onUserUpdated: (UserDto) -> Unit,
    onShowNotice: (String) -> Unit,
) {
    val store = container.appSettingsStore
    val scope = rememberCoroutineScope()
    val loadedPlus = remember { mutableStateOf(false) }
    var canApplyChanges by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    // Switches only the chip row; nothing else in this function reads previewMode.
    var previewMode by remember { mutableStateOf(StyleProfilePreviewMode.Me) }
    val entryStyle = remember { store.profileStyle }
    LaunchedEffect(Unit) {
        runCatching { container.api.fetchReferralSummary() }.onSuccess {
            canApplyChanges = it.plusActive == true
            loadedPlus.value = true
        }
    }
    // Installed once the Plus status is known, with that status: leaving then reverts a preview without Plus.
    if (loadedPlus.value) DisposableEffect(Unit) { StylePreviewDisposeEffect(canApplyChanges, store, entryStyle, loadedPlus) }
    // Any destination other than StyleChat and StyleFindMe falls back to the profile keys, so key
    // names must keep these exact prefixes.
    val prefix = when (destination) {
        ProfileSettingsDestination.StyleChat -> "Chat"
        ProfileSettingsDestination.StyleFindMe -> "FindMe"
        else -> "Profile"
    }
    if (destination == ProfileSettingsDestination.StyleProfile) {
        Row(modifier = Modifier.padding(horizontal = 16.dp)) {
            StyleProfilePreviewMode.entries.forEach { mode ->
                FilterChip(
                    selected = mode == previewMode,
                    onClick = { previewMode = mode },
                    label = { Text(if (mode == StyleProfilePreviewMode.Me) t("Как вижу я", "As I see it") else t("Как видят другие", "As others see it")) },
                    modifier = Modifier.padding(end = 6.dp),
                )
            }
        }
    }
    // Keys appear in the enum's declaration order. With prefix Chat, the Chat keys are listed and
    // ProfileBackground is skipped.
    StylePickerKey.entries.filter { it.name.startsWith(prefix) }.forEach { key ->
        val spec = StyleKeyAccess.spec(key)
        val value = StyleKeyAccess.get(store.profileStyle, key)
        // A stored id found among the options shows that option's title, so ocean shows Ocean. An
        // id not in the list is shown exactly as stored.
        val chosen = StyleKeyAccess.options(key).firstOrNull { it.id == value }?.title ?: value
        SettingsRow(SettingsRowModel(Icons.Rounded.Palette, MaterialTheme.colorScheme.primary, spec.title, chosen, onClick = { onOpenPicker(key) }), "style_${key.name}")
    }
    // Shown only once the status is known, so a pending or failed fetch shows no note while Save
    // stays disabled.
    if (loadedPlus.value && !canApplyChanges) {
        AccountNote(t("Сохранить оформление можно с подпиской Melrarix Plus.", "Saving a style needs a Melrarix Plus subscription."))
    }
    Button(
        enabled = canApplyChanges && !isSaving,
        onClick = {
            isSaving = true
            scope.launch {
                // Sends every style field, including other places' choices, because toDto is given
                // the whole state.
                runCatching { container.api.updateProfile(UpdateProfileRequest(style = store.profileStyle.toDto())) }
                    .onSuccess {
                        onUserUpdated(it.user)
                        onShowNotice(t("Оформление сохранено.", "Style saved."))
                    }
                    .onFailure { onShowNotice(ApiErrorParser.toMessage(it)) }
                // Runs after either outcome, since runCatching routes a failed request to
                // onFailure, so the button is enabled again.
                isSaving = false
            }
        },
        modifier = Modifier.padding(16.dp).testTag("style_save"),
    ) { Text(t("Сохранить", "Save")) }
}
