/*
 * Defines the shared text styles for settings screens, all on one font family, with weight, size
 * and line height set per role.
 */
package com.melrarix.app.ui.profile

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.melrarix.app.ui.theme.MelrarixSansFamily as melrarixSansFamily

object SettingsTextStyles {
    /**
     * Every style below reads this, so changing it changes the font of all of them.
     */
    private val fontFamily: FontFamily = melrarixSansFamily

    /**
     * The largest and only SemiBold style here.
     */
    val topTitle: TextStyle = TextStyle(
        fontFamily = fontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 19.sp,
        lineHeight = 22.sp,
    )

    val sectionTitle: TextStyle = TextStyle(
        fontFamily = fontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 14.sp,
    )

    val rowTitle: TextStyle = TextStyle(
        fontFamily = fontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 17.sp,
        lineHeight = 21.sp,
    )

    val rowSubtitle: TextStyle = TextStyle(
        fontFamily = fontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 18.sp,
    )

    /**
     * The copy sets the same 17 sp and 21 sp that rowTitle already has, so detailTitle equals
     * rowTitle.
     */
    val detailTitle: TextStyle = rowTitle.copy(fontSize = 17.sp, lineHeight = 21.sp)
    /**
     * Likewise equal to rowSubtitle, since the copy repeats its 14 sp and 18 sp.
     */
    val detailSubtitle: TextStyle = rowSubtitle.copy(fontSize = 14.sp, lineHeight = 18.sp)

    val trailing: TextStyle = TextStyle(
        fontFamily = fontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 20.sp,
    )
}
