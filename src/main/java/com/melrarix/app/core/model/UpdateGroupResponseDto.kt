/*
 * Pairs a required group with an optional message, which defaults to null.
 */
package com.melrarix.app.core.model

data class UpdateGroupResponseDto(
    val message: String? = null,
    val group: GroupDto
)
