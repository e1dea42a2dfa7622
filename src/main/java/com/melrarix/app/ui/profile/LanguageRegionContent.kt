/*
 * Shows the language, region and current date-time as the default locale formats them; the screen
 * has no controls of its own.
 */
package com.melrarix.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Public
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** The device's language, region and date format, which the app follows. */
@Composable
internal fun LanguageRegionContent() {
    // Read on every composition, so a locale change shows up on the next recomposition.
    val locale = Locale.getDefault()
    val tint = Color(0xFF3B82F6)
    // The language is named in its own locale, for example German shows as "Deutsch".
    SettingsRow(SettingsRowModel(Icons.Rounded.Public, tint, ProfileSettingsL10n.languageCurrent(), ProfileSettingsL10n.languageCurrentSystem(), trailing = locale.getDisplayLanguage(locale)), "language")
    // A locale without a country gives an empty name, which is shown as "—".
    SettingsRow(SettingsRowModel(Icons.Rounded.Public, tint, ProfileSettingsL10n.regionCurrent(), "", trailing = locale.getDisplayCountry(locale).ifEmpty { "—" }), "region")
    // Medium date with short time, formatting the moment of composition, as a sample of the
    // format.
    SettingsRow(
        SettingsRowModel(Icons.Rounded.Public, tint, ProfileSettingsL10n.dateFormatCurrent(), DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(Date())),
        "date_format",
    )
    AccountNote(ProfileSettingsL10n.languageNotice())
}
