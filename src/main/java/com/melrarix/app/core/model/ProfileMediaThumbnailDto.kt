/*
 * Describes one thumbnail image; all fields are nullable, defaulting to null.
 */
package com.melrarix.app.core.model

data class ProfileMediaThumbnailDto(
    val id: Int? = null,
    val url: String? = null,
    val size: String? = null,
    val width: Int? = null,
    val height: Int? = null,
)
