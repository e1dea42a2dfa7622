/*
 * Holds one profile rule entry: icon, title, subtitle and a required non-null tint, with no click
 * handler.
 */
package com.melrarix.app.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class ProfileRuleItem(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val tint: Color
)
