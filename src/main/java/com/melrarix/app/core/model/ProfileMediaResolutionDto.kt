/*
 * Describes one media rendition; every field is nullable and defaults to null.
 */
package com.melrarix.app.core.model

data class ProfileMediaResolutionDto(
    val key: String? = null,
    val url: String? = null,
    val resolution: Int? = null,
    val bitrate: Int? = null,
    val storageType: String? = null,
)
