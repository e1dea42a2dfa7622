/*
 * Describes one settings choice row. Only the subtitle may be left out.
 */
package com.melrarix.app.ui.profile

internal data class SettingsChoiceRowModel(
    val title: String,
    val subtitle: String? = null,
    val selected: Boolean,
    val onClick: () -> Unit
)
