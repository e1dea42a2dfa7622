package com.melrarix.app.ui.feed

import com.melrarix.app.core.model.ProfileMediaItemDto

/**
 * The still shown in the search grid's small tiles: the smallest thumbnail that has a URL.
 */
fun ProfileMediaItemDto.bestSearchVisualUrl(): String? =
    media.thumbnails
        .filter { !it.url.isNullOrBlank() }
        .minByOrNull { (it.width ?: 0) * (it.height ?: 0) }
        ?.url
