/*
 * Request body holding the single muted flag to set.
 */
package com.melrarix.app.core.model

data class ToggleGroupMuteRequest(
    val muted: Boolean,
)
