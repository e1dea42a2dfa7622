/*
 * Wraps a list of ProfileMediaSoundDto items that is empty rather than null by default.
 */
package com.melrarix.app.core.model

data class FavoriteSoundsResponseDto(
  val items: List<ProfileMediaSoundDto> = emptyList(),
)
