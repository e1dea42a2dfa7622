/*
 * Wraps one required UserDto, which has no default value.
 */
package com.melrarix.app.core.model

data class MeResponse(
    val user: UserDto
)
