/*
 * Builds the font families and the Material 3 Typography that MelrarixTheme installs. Sora maps
 * four weights onto one variable font resource, Inter maps each weight to its own file, and the
 * serif display family registers only a Normal weight. MelrarixSansFamily is the same object as
 * the Inter family, so every style here except displayLarge, and any screen using that alias,
 * renders in Inter.
 */
package com.melrarix.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.melrarix.app.R

// Sora: one variable font file registered for each weight.
private val SoraFamily = FontFamily(
    Font(R.font.sora_variable, FontWeight.Normal),
    Font(R.font.sora_variable, FontWeight.Medium),
    Font(R.font.sora_variable, FontWeight.SemiBold),
    Font(R.font.sora_variable, FontWeight.Bold)
)

/** Inter, used for chat text. */
val MelrarixChatInterFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold)
)

/**
 * App-wide text face; an alias of [MelrarixChatInterFamily] for screens that compose
 * their own text styles.
 */
val MelrarixSansFamily = MelrarixChatInterFamily

/**
 * Only a Normal weight is registered, so any heavier weight requested on this family has no file
 * of its own to load.
 */
private val DisplayFamily = FontFamily(
    Font(R.font.instrument_serif_regular, FontWeight.Normal)
)

/**
 * Only seven roles are set; the rest keep Material 3 defaults rather than these families. Line
 * heights run from about 1.13 to 1.44 times the font size, for example bodyLarge at 23sp over
 * 16sp, and the two largest styles tighten letter spacing with negative values.
 */
val MelrarixTypography = Typography(
    // Serif display face.
    displayLarge = TextStyle(
        fontFamily = DisplayFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 46.sp,
        lineHeight = 52.sp,
        letterSpacing = (-0.4).sp
    ),
    headlineLarge = TextStyle(
        fontFamily = MelrarixSansFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 30.sp,
        lineHeight = 36.sp,
        letterSpacing = (-0.3).sp
    ),
    titleLarge = TextStyle(
        fontFamily = MelrarixSansFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 22.sp,
        lineHeight = 28.sp
    ),
    titleMedium = TextStyle(
        fontFamily = MelrarixSansFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 22.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = MelrarixSansFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 23.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = MelrarixSansFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    labelLarge = TextStyle(
        fontFamily = MelrarixSansFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 18.sp,
        letterSpacing = 0.1.sp
    )
)
