/*
 * Draws three radio groups built from the entries of AppThemeMode, AppAccentChoice and
 * AppTextSizeChoice. A row is selected when its entry equals the value read from AppSettingsStore,
 * and a tap writes through the store's matching update call. Titles come from when expressions
 * over each enum, which must be exhaustive, so a new entry will not compile until it gets a title.
 * ChoiceRow draws every option and makes the whole row its click target.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.settings.AppAccentChoice
import com.melrarix.app.core.settings.AppTextSizeChoice
import com.melrarix.app.core.settings.AppThemeMode

/** Theme (system, light, dark), accent colour and text size; each applies at once and stays on the device. */
@Composable
internal fun AppearanceThemeContent(container: AppContainer) {
    // Selection is read straight from the store's current values during composition. No local
    // state keeps a copy of them.
    val store = container.appSettingsStore
    AccountNote(ProfileSettingsL10n.appearanceThemeSubtitle())
    AppThemeMode.entries.forEach { mode ->
        val title = when (mode) {
            AppThemeMode.SYSTEM -> ProfileSettingsL10n.appearanceThemeSystem()
            AppThemeMode.LIGHT -> ProfileSettingsL10n.appearanceThemeLight()
            AppThemeMode.DARK -> ProfileSettingsL10n.appearanceThemeDark()
        }
        // The tag uses the enum's name, so ChoiceRow ends up with a tag such as
        // settings_choice_theme_DARK. Renaming an entry therefore changes its tag.
        ChoiceRow(SettingsChoiceRowModel(title, selected = store.themeMode == mode, onClick = { store.updateThemeMode(mode) }), "theme_${mode.name}")
    }
    Text(t("Акцент", "Accent"), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp))
    AppAccentChoice.entries.forEach { accent ->
        val title = when (accent) {
            AppAccentChoice.BLUE -> t("Синий", "Blue")
            AppAccentChoice.AMBER -> t("Янтарный", "Amber")
            AppAccentChoice.MINT -> t("Мятный", "Mint")
            AppAccentChoice.PURPLE -> t("Фиолетовый", "Purple")
            AppAccentChoice.PINK -> t("Розовый", "Pink")
        }
        // Accent and text-size rows follow the same pattern as the theme rows, each with its own
        // store property, update call and tag prefix.
        ChoiceRow(SettingsChoiceRowModel(title, selected = store.accentChoice == accent, onClick = { store.updateAccentChoice(accent) }), "accent_${accent.name}")
    }
    Text(t("Размер текста", "Text size"), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp))
    AppTextSizeChoice.entries.forEach { size ->
        val title = when (size) {
            // The system text-size option reuses the theme screen's "System" label.
            AppTextSizeChoice.SYSTEM -> ProfileSettingsL10n.appearanceThemeSystem()
            AppTextSizeChoice.COMPACT -> t("Компактный", "Compact")
            AppTextSizeChoice.STANDARD -> t("Стандартный", "Standard")
            AppTextSizeChoice.LARGE -> t("Крупный", "Large")
        }
        ChoiceRow(SettingsChoiceRowModel(title, selected = store.textSizeChoice == size, onClick = { store.updateTextSizeChoice(size) }), "text_size_${size.name}")
    }
}

@Composable
private fun ChoiceRow(row: SettingsChoiceRowModel, tag: String) {
    // The selectable modifier on the Row makes the whole line clickable and gives it the row's
    // selected state.
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = row.selected, onClick = row.onClick).padding(horizontal = 16.dp).testTag("settings_choice_$tag"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null, so the radio button does not handle clicks on its own. Taps reach
        // row.onClick only through the Row's selectable modifier, which leaves one handler per
        // option.
        RadioButton(selected = row.selected, onClick = null)
        Text(row.title, modifier = Modifier.padding(start = 8.dp))
    }
}
