/*
 * Carries one optional autoDeleteDays count, which is null when not given.
 */
package com.melrarix.app.core.model

data class CreateDiscussionRequestDto(
    val autoDeleteDays: Int? = null
)
