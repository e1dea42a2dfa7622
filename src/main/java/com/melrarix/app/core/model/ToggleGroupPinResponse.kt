/*
 * Pin reply whose two fields are both nullable and default to null.
 */
package com.melrarix.app.core.model

data class ToggleGroupPinResponse(
    val ok: Boolean? = null,
    val pinnedAt: String? = null,
)
