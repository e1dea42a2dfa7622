/*
 * Holds one targeting type's values; summary joins them with ", ", so an empty list gives an empty
 * string.
 */
package com.melrarix.app.ui.profile

internal data class TargetFeedTargetingItem(
    val type: String,
    val values: List<String>,
) {
    fun summary(): String = values.joinToString(", ")
}
