/*
 * Response that lists ProfileMediaItemDto items, which default to an empty list, plus an optional
 * original media id.
 */
package com.melrarix.app.core.model

data class SoundMediaResponseDto(
    val items: List<ProfileMediaItemDto> = emptyList(),
    val originalMediaId: Int? = null
)
