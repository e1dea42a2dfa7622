package com.melrarix.app.ui.feed

import java.util.Locale

/**
 * The audience as the backend names it (everyone, followers, friends, private), from the forms
 * the settings and pickers keep; anything unknown publishes to everyone.
 */
internal fun normalizePublishAudienceForBackend(audience: String): String =
    when (audience.trim().lowercase(Locale.ROOT)) {
        "followers", "subscribers" -> "followers"
        "friends", "mutual", "mutuals" -> "friends"
        "private", "only_me", "onlyme", "me" -> "private"
        else -> "everyone"
    }
