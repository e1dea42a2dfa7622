package com.melrarix.app.ui.hearts

import com.melrarix.app.ui.profile.ProfileSettingsL10n
import java.util.Locale

/** The Russian or English text for the given locale, by the settings strings' own rule. */
internal fun heartsChoose(locale: Locale, ru: String, en: String): String = ProfileSettingsL10n.choose(ru, en, locale)
