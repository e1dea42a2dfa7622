/*
 * Groups an ordered list of settings rows under one section title.
 */
package com.melrarix.app.ui.profile

internal data class SettingsSection(
    val title: String,
    val rows: List<SettingsRowModel>,
)
