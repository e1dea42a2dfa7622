/*
 * Holds group permission settings as immutable data; every Boolean defaults to true, so an
 * instance built without arguments has all flags set.
 */
package com.melrarix.app.core.model

/**
 * slowModeSeconds is the only non-Boolean field and defaults to 0.
 */
data class GroupPermissionsDto(
    val allowMessages: Boolean = true,
    val allowMedia: Boolean = true,
    val allowPhotos: Boolean = true,
    val allowVideos: Boolean = true,
    val allowStickersGifs: Boolean = true,
    val allowMusic: Boolean = true,
    val allowFiles: Boolean = true,
    val allowVoiceMessages: Boolean = true,
    val allowVideoMessages: Boolean = true,
    val allowLinkPreview: Boolean = true,
    val allowPolls: Boolean = true,
    val slowModeSeconds: Int = 0,
)
