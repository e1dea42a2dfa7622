/*
 * Groups one profile media item with its owner, media asset and optional stats, permissions, user
 * actions and sound.
 */
package com.melrarix.app.core.model

/**
 * Only id, owner, media and createdAt must be given; every other property defaults to null.
 */
data class ProfileMediaItemDto(
    val id: Int,
    val caption: String? = null,
    val durationMs: Long? = null,
    val encodingTier: String? = null,
    val state: String? = null,
    val processingState: String? = null,
    val owner: ProfileMediaOwnerDto,
    val media: ProfileMediaAssetDto,
    val stats: ProfileMediaStatsDto? = null,
    val permissions: ProfileMediaPermissionsDto? = null,
    val userActions: ProfileMediaUserActionsDto? = null,
    val sound: ProfileMediaSoundDto? = null,
    val createdAt: String,
)
