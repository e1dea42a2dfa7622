package com.melrarix.app.ui.profile

/** Picks the Russian or English text for the device language; the profile screens call it bare. */
internal fun t(ru: String, en: String): String = ProfileSettingsL10n.choose(ru, en)
