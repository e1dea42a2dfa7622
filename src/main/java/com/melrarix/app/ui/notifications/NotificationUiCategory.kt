/*
 * Maps each notification category to its API string, the icon that shows it and an ARGB tint.
 * fromApiValue turns an incoming string into one of these entries, or into null when none matches.
 */
package com.melrarix.app.ui.notifications

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.VolunteerActivism
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class NotificationUiCategory(
    val apiValue: String,
    val icon: ImageVector,
    val tint: Color,
) {
    /**
     * Colors are written as 0xAARRGGBB, and every tint here has alpha FF, so each is fully opaque.
     */
    Donations("DONATIONS", Icons.Rounded.VolunteerActivism, Color(0xFFF4C430)),
    Comments("COMMENTS", Icons.Rounded.ChatBubble, Color(0xFF4A90FF)),
    Likes("LIKES", Icons.Rounded.Favorite, Color(0xFFFF5C74)),
    Subscriptions("SUBSCRIPTIONS", Icons.Rounded.PersonAdd, Color(0xFF65C466)),
    Reposts("REPOSTS", Icons.AutoMirrored.Rounded.Reply, Color(0xFFC259FF)),
    System("SYSTEM", Icons.Rounded.Security, Color(0xFFF19946)),
    ;

    companion object {
        /**
         * Upper-cases the input before comparing, so "likes" and "Likes" both give Likes. A null
         * or unknown string matches no apiValue and returns null. Kotlin's uppercase() uses the
         * invariant locale, so the result does not change with the device locale.
         */
        fun fromApiValue(value: String?): NotificationUiCategory? =
            entries.firstOrNull { it.apiValue == value?.uppercase() }
    }
}
