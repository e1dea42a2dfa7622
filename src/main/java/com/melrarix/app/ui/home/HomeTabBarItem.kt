/*
 * Holds one tab bar entry's index, label, icon and selected-accent flag, which defaults to true.
 */
package com.melrarix.app.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

internal data class HomeTabBarItem(
    val index: Int,
    val label: String,
    val icon: ImageVector,
    val useAccentWhenSelected: Boolean = true,
)
