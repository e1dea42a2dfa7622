package com.melrarix.app.ui.calls

import java.util.Locale

/** The call overlay's strings: Russian first, English second, chosen by the device language. */
internal fun pick(ru: String, en: String): String =
    if (Locale.getDefault().language.lowercase(Locale.US).startsWith("ru")) ru else en
