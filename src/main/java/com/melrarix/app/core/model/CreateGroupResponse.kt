/*
 * Pairs an optional message string with a group that must never be null.
 */
package com.melrarix.app.core.model

data class CreateGroupResponse(
    val message: String? = null,
    val group: GroupDto
)
