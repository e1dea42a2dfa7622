/*
 * Pairs returned publish settings with an optional updated count defaulting to null.
 */
package com.melrarix.app.core.model

data class PublishSettingsResponseDto(
  val settings: PublishSettingsDto,
  val updatedCount: Int? = null
)
