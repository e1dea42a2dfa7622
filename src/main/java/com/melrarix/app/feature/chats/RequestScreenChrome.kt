/*
 * Private value bundle of a theme flag, background color, header and list spacings, and a fade
 * start fraction.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

private data class RequestScreenChrome(
    val darkTheme: Boolean,
    val screenBackground: Color,
    val headerOverlayHeight: Dp,
    val headerContentTopPadding: Dp,
    val listTopPadding: Dp,
    val fadeStart: Float
)
