package com.melrarix.app.ui.profile

import java.util.Locale

/**
 * The server's audience name for the one the device stores ("everyone", "followers", "private");
 * a value already in the server's form passes through.
 */
internal fun normalizePublishAudienceForBackend(audience: String): String = when (audience.trim().lowercase(Locale.US)) {
    "everyone", "public" -> "PUBLIC"
    "followers" -> "FOLLOWERS"
    "private", "only_me" -> "PRIVATE"
    else -> audience.trim().uppercase(Locale.US)
}
