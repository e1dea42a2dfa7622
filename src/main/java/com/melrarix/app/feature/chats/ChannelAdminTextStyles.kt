/*
 * Shared text styles for the channel admin screens, all built on one app sans font family.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.melrarix.app.ui.theme.MelrarixSansFamily as melrarixSansFamily

internal object ChannelAdminTextStyles {
    /**
     * A single alias, so every style below uses the same family.
     */
    private val fontFamily = melrarixSansFamily

    /**
     * The only SemiBold style here; the others are Medium.
     */
    val detailTitle =
        TextStyle(
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = fontFamily,
            lineHeight = 21.sp,
        )

    val detailSubtitle =
        TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 18.sp,
        )

    /**
     * The other styles set line height 4sp above the font size, but this one sets it only 2sp
     * above (11 to 13).
     */
    val metaLabel =
        TextStyle(
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 13.sp,
        )

    val trailing =
        TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 20.sp,
        )
}
