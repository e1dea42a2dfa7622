/*
 * Maps each feed targeting type to a raw string, an icon and a tint, and builds a title for it.
 * Each rawValue spells the constant's own name. AGE and AUDIENCES share the same icon, and
 * LANGUAGE and BEHAVIOR share the same tint, so neither the icon nor the tint alone tells the
 * types apart.
 */
package com.melrarix.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.Collections
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class TargetFeedTargetingType(
    val rawValue: String,
    val icon: ImageVector,
    val tint: Color,
) {
    GEO("GEO", Icons.Rounded.Public, Color(0xFF14B8A6)),
    AGE("AGE", Icons.Rounded.Person, Color(0xFF6366F1)),
    LANGUAGE("LANGUAGE", Icons.Rounded.AlternateEmail, Color(0xFF3B82F6)),
    INTERESTS("INTERESTS", Icons.Rounded.Favorite, Color(0xFFEC4899)),
    BEHAVIOR("BEHAVIOR", Icons.Rounded.Collections, Color(0xFF3B82F6)),
    AUDIENCES("AUDIENCES", Icons.Rounded.Person, Color(0xFF22C55E)),
    TIME("TIME", Icons.Rounded.Timer, Color(0xFFF59E0B)),
    ;

    /**
     * Passes each type's Russian and English label to t. The when has no else branch, so a new
     * constant will not compile until it gets a label here.
     */
    fun title(): String = when (this) {
        GEO -> t("География", "Geography")
        AGE -> t("Возраст", "Age")
        LANGUAGE -> t("Язык", "Language")
        INTERESTS -> t("Интересы", "Interests")
        BEHAVIOR -> t("Поведение", "Behavior")
        AUDIENCES -> t("Аудитории", "Audiences")
        TIME -> t("Время", "Time")
    }
}
