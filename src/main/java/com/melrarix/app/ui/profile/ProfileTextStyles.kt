/*
 * Defines the fixed text styles used across the profile UI, all built from one shared sans font
 * family. Each style pairs a size with a line height 2 to 6 sp larger; for example, bio text is
 * 15sp on 21sp lines. The weights used are only Normal, Medium and SemiBold. Because an object is
 * initialized once, every screen that reads a style gets the same TextStyle instance.
 */
package com.melrarix.app.ui.profile

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.melrarix.app.ui.theme.MelrarixSansFamily as melrarixSansFamily

object ProfileTextStyles {
        /**
         * Every style below reads this private field, so changing it here changes the family of
         * all of them at once.
         */
        private val fontFamily = melrarixSansFamily

        /**
         * Shares its 17sp size and 20sp line height with cardTitle; only the weight differs,
         * SemiBold here against Medium there.
         */
        val topTitle = TextStyle(
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = fontFamily,
            lineHeight = 20.sp
        )

        val displayName = TextStyle(
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = fontFamily,
            lineHeight = 22.sp
        )

        val handle = TextStyle(
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 16.sp
        )

        /**
         * Has the loosest spacing of the set: 21sp lines on 15sp text is a ratio of 1.4.
         */
        val bio = TextStyle(
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 21.sp
        )

        val statValue = TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = fontFamily,
            lineHeight = 19.sp
        )

        /**
         * Sits 4sp below statValue and one weight lighter, Medium against SemiBold.
         */
        val statLabel = TextStyle(
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 15.sp
        )

        /**
         * Has the same values as handle (13sp, Medium, 16sp) but is a separate instance, so either
         * can change without affecting the other.
         */
        val actionLabel = TextStyle(
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 16.sp
        )

        val sectionTitle = TextStyle(
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 21.sp
        )

        /**
         * The largest style; its 40sp line height is only 4sp above its 36sp size, a ratio of
         * about 1.11.
         */
        val avatarFallback = TextStyle(
            fontSize = 36.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = fontFamily,
            lineHeight = 40.sp
        )

        val logoutTitle = TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 20.sp
        )

        /**
         * This and emptyBody are the only styles that use Normal weight.
         */
        val logoutHint = TextStyle(
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = fontFamily,
            lineHeight = 17.sp
        )

        val emptyTitle = TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 21.sp
        )

        val emptyBody = TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = fontFamily,
            lineHeight = 19.sp
        )

        /**
         * Has the tightest spacing in the set, 14sp lines on 12sp text, and the same values as
         * mediaMeta.
         */
        val miniBadge = TextStyle(
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 14.sp
        )

        val cardTitle = TextStyle(
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 20.sp
        )

        val detailLabel = TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 18.sp
        )

        /**
         * Matches detailLabel in size and weight, but its line height is 1sp taller, 19sp against
         * 18sp.
         */
        val detailValue = TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 19.sp
        )

        val dialogTitle = TextStyle(
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = fontFamily,
            lineHeight = 24.sp
        )

        /**
         * Has exactly the same values as detailValue: 14sp, Medium, 19sp.
         */
        val dialogSubtitle = TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 19.sp
        )

        val menuTitle = TextStyle(
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 19.sp
        )

        /**
         * Has the same size and line height as logoutHint, 13sp on 17sp, but uses Medium instead
         * of Normal weight.
         */
        val menuSubtitle = TextStyle(
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 17.sp
        )

        /**
         * Has the same values as emptyTitle: 16sp, Medium, 21sp.
         */
        val editField = TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 21.sp
        )

        /**
         * Duplicates miniBadge's 12sp on 14sp at Medium weight, as its own instance.
         */
        val mediaMeta = TextStyle(
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            lineHeight = 14.sp
        )
}
