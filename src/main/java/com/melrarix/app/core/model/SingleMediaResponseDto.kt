/*
 * Response wrapper that holds exactly one required ProfileMediaItemDto under media.
 */
package com.melrarix.app.core.model

data class SingleMediaResponseDto(
    val media: ProfileMediaItemDto
)
