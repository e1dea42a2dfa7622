/*
 * Wraps a list of groups, empty when none is supplied.
 */
package com.melrarix.app.core.model

data class GroupsResponse(
    val groups: List<GroupDto> = emptyList()
)
