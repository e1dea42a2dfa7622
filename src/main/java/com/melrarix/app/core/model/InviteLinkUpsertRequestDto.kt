/*
 * Request payload with an optional invite code and label, each defaulting to null.
 */
package com.melrarix.app.core.model

data class InviteLinkUpsertRequestDto(
    val code: String? = null,
    val label: String? = null
)
