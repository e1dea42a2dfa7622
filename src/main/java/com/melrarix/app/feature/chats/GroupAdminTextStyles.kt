/*
 * Holds four shared Compose text styles that all use one sans font family, so changing that family
 * changes every style here.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.melrarix.app.ui.theme.MelrarixSansFamily as melrarixSansFamily

/**
 * Private alias keeps every style below on the same family.
 */
private val fontFamily = melrarixSansFamily

internal object GroupAdminTextStyles {
    val detailTitle = TextStyle(
        fontFamily = fontFamily,
        fontSize = 17.sp,
        lineHeight = 21.sp,
        fontWeight = FontWeight.SemiBold,
    )
    val detailSubtitle = TextStyle(
        fontFamily = fontFamily,
        fontSize = 14.sp,
        lineHeight = 18.sp,
        fontWeight = FontWeight.Medium,
    )
    /**
     * Smallest style: 11sp with 13sp line height, 2sp of leading where the others use 4sp.
     */
    val metaLabel = TextStyle(
        fontFamily = fontFamily,
        fontSize = 11.sp,
        lineHeight = 13.sp,
        fontWeight = FontWeight.Medium,
    )
    val trailing = TextStyle(
        fontFamily = fontFamily,
        fontSize = 16.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.Medium,
    )
}
