/*
 * Request body holding the single pinned flag to set.
 */
package com.melrarix.app.core.model

data class ToggleGroupPinRequest(
    val pinned: Boolean,
)
