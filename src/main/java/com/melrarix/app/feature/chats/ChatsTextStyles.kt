/*
 * Defines one shared TextStyle per text role; sizes are in sp, so they follow the user's
 * font-scale setting.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.melrarix.app.ui.theme.MelrarixChatInterFamily as melrarixChatInterFamily

/**
 * Every style shares melrarixChatInterFamily, so changing chatFontFamily restyles all of them at
 * once.
 */
internal object ChatsTextStyles {
    private val chatFontFamily: FontFamily = melrarixChatInterFamily
    /**
     * 18 sp text in a 22 sp line leaves 4 sp of leading; 18 sp is the largest size here.
     */
    val headerTitle = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = chatFontFamily,
        lineHeight = 22.sp,
    )
    val headerCapsule = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = chatFontFamily,
        lineHeight = 20.sp,
    )
    /**
     * Fractional sizes such as 16.9 sp are used as written; the 20 sp line height leaves 3.1 sp of
     * leading.
     */
    val rowTitle = TextStyle(
        fontSize = 16.9.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = chatFontFamily,
        lineHeight = 20.sp,
    )
    val rowSubtitle = TextStyle(
        fontSize = 15.5.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = chatFontFamily,
        lineHeight = 20.sp,
    )
    val listSubtitle = TextStyle(
        fontSize = 16.3.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = chatFontFamily,
        lineHeight = 20.sp,
    )
    /**
     * Uses a 16 sp line, below the 20 sp shared by the header capsule, row title, row subtitle and
     * list subtitle styles.
     */
    val rowTimestamp = TextStyle(
        fontSize = 13.8.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = chatFontFamily,
        lineHeight = 16.sp,
    )
    /**
     * Smallest style: 11 sp text on a 13 sp line, leaving only 2 sp of leading.
     */
    val messageMeta = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = chatFontFamily,
        lineHeight = 13.sp,
    )
    val unreadBadge = TextStyle(
        fontSize = 13.2.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = chatFontFamily,
        lineHeight = 15.sp,
    )
    /**
     * The only SemiBold style; every other one is Medium or Normal.
     */
    val tabLabel = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = chatFontFamily,
        lineHeight = 14.sp,
    )
}
