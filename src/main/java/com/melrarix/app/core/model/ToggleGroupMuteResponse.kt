/*
 * Mute reply whose two fields are both nullable and default to null.
 */
package com.melrarix.app.core.model

data class ToggleGroupMuteResponse(
    val ok: Boolean? = null,
    val mutedAt: String? = null,
)
