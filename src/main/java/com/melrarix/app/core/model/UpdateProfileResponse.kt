/*
 * Bundles an optional message with a required ProfileDto and a required UserDto.
 */
package com.melrarix.app.core.model

data class UpdateProfileResponse(
    val message: String? = null,
    val profile: ProfileDto,
    val user: UserDto
)
