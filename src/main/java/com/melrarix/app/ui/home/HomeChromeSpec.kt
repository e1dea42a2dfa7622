package com.melrarix.app.ui.home

import androidx.compose.ui.graphics.Color

/**
 * Visible only in this file; equality compares both background and content colors.
 */
private data class HomeChromeSpec(
    val background: Color,
    val content: Color,
)
