package com.melrarix.app.ui.feed

import com.melrarix.app.core.model.ProfileMediaItemDto

/**
 * The URL the feed plays: the highest resolution that has a URL, or null when none has one.
 */
fun ProfileMediaItemDto.bestFeedPlayableUrl(): String? =
    media.resolutions
        .filter { !it.url.isNullOrBlank() }
        .maxByOrNull { it.resolution ?: 0 }
        ?.url
