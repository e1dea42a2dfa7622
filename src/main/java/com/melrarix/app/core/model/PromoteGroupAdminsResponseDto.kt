/*
 * Carries the result of promoting group admins; absent fields default to null or an empty list.
 */
package com.melrarix.app.core.model

data class PromoteGroupAdminsResponseDto(
    val ok: Boolean? = null,
    val promotedUserIds: List<Int> = emptyList(),
)
