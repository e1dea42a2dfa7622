/*
 * Carries profile media items plus optional counts; items defaults to an empty list, never null.
 */
package com.melrarix.app.core.model

data class ProfileMediaResponse(
    val items: List<ProfileMediaItemDto> = emptyList(),
    val followers: Int? = null,
    val following: Int? = null,
    val likes: Int? = null,
    val processingCount: Int? = null,
)
