/*
 * Wraps the single profile media item returned after publishing media.
 */
package com.melrarix.app.core.model

data class PublishMediaResponseDto(
  val media: ProfileMediaItemDto
)
