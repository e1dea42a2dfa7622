/*
 * Repost reply in which the flag and the media item both default to null.
 */
package com.melrarix.app.core.model

data class ToggleMediaRepostResponse(
    val reposted: Boolean? = null,
    val media: ProfileMediaItemDto? = null,
)
