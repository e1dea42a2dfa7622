/*
 * Holds the app's raw color constants and builds the two Material 3 color schemes from them;
 * MelrarixTheme selects one by its darkTheme flag. Both schemes share the primary, tertiary and
 * error colors and differ in background, surfaces, containers and secondary text. Some constants
 * are aliases of others, so editing a source color also changes its aliases.
 */
package com.melrarix.app.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// ─── Brand palette ───────────────────────────────────────────────────────────
val Blue500 = Color(0xFF4A8DFF)
val Blue700 = Color(0xFF2E6FE3)
val Ink900 = Color(0xFF101114)

// Light surfaces
val LightBackground = Color(0xFFF4F4F7)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFEFEFF4)
val LightPrimaryContainer = Color(0xFFE8F1FF)
val LightOnSurfaceVariant = Color(0xFF8E8E93)

// Dark surfaces
val DarkBackground = Color(0xFF000000)
val DarkSurface = Color(0xFF1C1C1E)
val DarkSurfaceVariant = Color(0xFF2C2C2E)
val DarkPrimaryContainer = Color(0xFF173C79)
val DarkOnSurfaceVariant = Color(0xFF8F8F95)

// Accents
val Mint500 = Color(0xFF11AFA5)
val Gold500 = Color(0xFFFFC62A)
val Rose500 = Color(0xFFFF5E66)
val White = Color(0xFFFFFFFF)

/**
 * These alias light colors, and the light scheme uses them as background and surfaceVariant, so
 * editing LightBackground or LightSurfaceVariant also moves the feed gradient and those roles.
 */
val FeedGradientTop = LightBackground
val FeedGradientBottom = LightSurfaceVariant

// Immersive video gradient and accents.
val VideoGradientStart = Color(0xFF1A4B98)
/**
 * The video gradient and accents are not mapped into either scheme, so they stay the same in light
 * and dark themes.
 */
val VideoGradientMiddle = Color(0xFF132B63)
val VideoGradientEnd = Color(0xFF0A132C)
val VideoGlow = Color(0xFF55C7FF)
val VideoAccent = Color(0xFFFF8E3D)

// Material 3 color schemes
val MelrarixLightColorScheme = lightColorScheme(
    primary = Blue500,
    onPrimary = White,
    primaryContainer = LightPrimaryContainer,
    onPrimaryContainer = Ink900,
    secondary = LightOnSurfaceVariant,
    onSecondary = White,
    tertiary = Mint500,
    onTertiary = White,
    background = FeedGradientTop,
    onBackground = Ink900,
    surface = LightSurface,
    onSurface = Ink900,
    surfaceVariant = FeedGradientBottom,
    onSurfaceVariant = LightOnSurfaceVariant,
    error = Rose500,
    onError = White
)
/**
 * Primary, tertiary and error reuse the light values, while containers and surfaces pair with
 * White instead of Ink900.
 */
val MelrarixDarkColorScheme = darkColorScheme(
    primary = Blue500,
    onPrimary = White,
    primaryContainer = DarkPrimaryContainer,
    onPrimaryContainer = White,
    secondary = DarkOnSurfaceVariant,
    onSecondary = White,
    tertiary = Mint500,
    onTertiary = White,
    background = DarkBackground,
    onBackground = White,
    surface = DarkSurface,
    onSurface = White,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkOnSurfaceVariant,
    error = Rose500,
    onError = White
)
