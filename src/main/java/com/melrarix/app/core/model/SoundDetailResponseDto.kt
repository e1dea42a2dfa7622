/*
 * Response wrapper that holds one required ProfileMediaSoundDto under sound, with no default.
 */
package com.melrarix.app.core.model

data class SoundDetailResponseDto(
    val sound: ProfileMediaSoundDto
)
