package com.melrarix.app.ui.feed

import com.melrarix.app.core.model.ProfileMediaItemDto

/**
 * The still shown in the full-screen feed: the largest thumbnail that has a URL.
 */
fun ProfileMediaItemDto.bestFeedVisualUrl(): String? =
    media.thumbnails
        .filter { !it.url.isNullOrBlank() }
        .maxByOrNull { (it.width ?: 0) * (it.height ?: 0) }
        ?.url
