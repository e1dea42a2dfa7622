/*
 * Immutable holder that pairs a public DM policy mode with its title, subtitle, icon and tint for
 * display.
 */
package com.melrarix.app.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.melrarix.app.core.model.PublicDmPolicyMode

internal data class PaidPublicDmModeOption(
    val mode: PublicDmPolicyMode,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val tint: Color,
)
