/*
 * Describes a sound: only id is required, and every other field, including the nested owner, is
 * nullable with a null default.
 */
package com.melrarix.app.core.model

data class ProfileMediaSoundDto(
    val id: Int,
    val title: String? = null,
    val durationMs: Long? = null,
    val url: String? = null,
    val owner: ProfileMediaOwnerDto? = null,
    val sourceMediaId: Int? = null,
    val postsCount: Int? = null,
    val isFavorite: Boolean? = null,
    val isOriginal: Boolean? = null,
)
