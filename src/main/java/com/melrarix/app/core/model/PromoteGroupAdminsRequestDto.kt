/*
 * Wraps a required, non-null list of integer user ids in one object.
 */
package com.melrarix.app.core.model

data class PromoteGroupAdminsRequestDto(
    val userIds: List<Int>,
)
