package com.melrarix.app.ui.home

import androidx.compose.ui.graphics.Color

/**
 * Visible within the module; equality compares both background and content colors.
 */
internal data class HomeChromeSpec(
    val background: Color,
    val content: Color,
)
