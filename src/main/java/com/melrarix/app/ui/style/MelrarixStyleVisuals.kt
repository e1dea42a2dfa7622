/*
 * Maps a style id to a two-color gradient, then derives a brush, accent colors and a contrasting
 * content color from it. Every public function goes through the private lookup, which normalizes
 * the id and builds a fresh pair of stops on each call, so nothing is cached or shared between
 * calls. The primary color is the first stop and the secondary is the last. The content color is
 * chosen from the primary's luminance, so for the same id and base it matches the brush's starting
 * color.
 */
package com.melrarix.app.ui.style

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Builds a linear gradient from the two stops using the library's default start and end offsets,
 * so it spans the whole drawn area. For "base" or an unknown id both stops equal base, and the
 * brush paints a flat fill.
 */
fun melrarixStyleBrush(id: String, base: Color): Brush {
    val stops = melrarixStyleStops(id, base)
    return Brush.linearGradient(colors = stops)
}

fun melrarixStylePrimaryColor(id: String, base: Color): Color {
    // Every stop list has two entries, so first() never throws and returns the starting stop. For
    // "base" or an unknown id this is simply base.
    return melrarixStyleStops(id, base).first()
}

fun melrarixStyleSecondaryColor(id: String, base: Color): Color {
    // Returns the end stop of the gradient. It equals the primary color only when both stops
    // match, as with "base" and unknown ids.
    return melrarixStyleStops(id, base).last()
}

/**
 * Picks a text or icon color for content drawn over the style: a dark primary gets lightFallback,
 * and anything else gets darkFallback. Only the primary stop is tested, so the end stop's
 * lightness is never considered.
 */
fun melrarixStyleOnColor(
    id: String,
    base: Color,
    lightFallback: Color = Color.White,
    darkFallback: Color = Color(0xFF111111),
): Color {
    // Example: with id "base" and base set to Color.White, the primary is white, its luminance is
    // 1.0, and darkFallback is returned.
    return if (melrarixIsDarkColor(melrarixStylePrimaryColor(id, base))) lightFallback else darkFallback
}

fun melrarixIsDarkColor(color: Color): Boolean {
    // Weighted sum using the Rec. 709 luma weights, applied directly to the color's red, green and
    // blue channels, each in 0..1, so the result is also in 0..1. Pure red (1, 0, 0) scores
    // 0.2126.
    val luminance = 0.2126f * color.red + 0.7152f * color.green + 0.0722f * color.blue
    // Only values strictly below 0.42 count as dark, so pure red at 0.2126 is dark and white at
    // 1.0 is not.
    return luminance < 0.42f
}

private fun melrarixStyleStops(id: String, base: Color): List<Color> {
    // Ids are trimmed and lowercased before matching, so " Ocean " selects "ocean". Several ids
    // share identical pairs, but each "grad-" id is a separate entry from its plain name:
    // "grad-ocean" and "ocean" give different stops.
    return when (id.trim().lowercase()) {
        "midnight" -> listOf(Color(0xFF111827), Color(0xFF1F2937))
        "grad-night" -> listOf(Color(0xFF111827), Color(0xFF374151))
        "grad-ocean" -> listOf(Color(0xFF2563EB), Color(0xFF14B8A6))
        "grad-sapphire" -> listOf(Color(0xFF1D4ED8), Color(0xFF0EA5E9))
        "grad-sunset" -> listOf(Color(0xFFFB923C), Color(0xFFA855F7))
        "grad-rose" -> listOf(Color(0xFFF9A8D4), Color(0xFFE9D5FF))
        "grad-abyss" -> listOf(Color(0xFF020617), Color(0xFF1E293B))
        "grad-ember" -> listOf(Color(0xFF4C0519), Color(0xFF7F1D1D))
        "grad-cherry" -> listOf(Color(0xFF7F1D1D), Color(0xFFDC2626))
        "grad-cashmere" -> listOf(Color(0xFFA8A29E), Color(0xFF78716C))
        "grad-obsidian" -> listOf(Color(0xFF111827), Color(0xFF475569))
        "grad-plum" -> listOf(Color(0xFF6D28D9), Color(0xFF312E81))
        "grad-noir" -> listOf(Color(0xFF020617), Color(0xFF334155))
        "grad-berry" -> listOf(Color(0xFFF43F5E), Color(0xFFA855F7))
        "grad-champagne" -> listOf(Color(0xFFF5E7C4), Color(0xFFD6BFA1))
        "grad-ice" -> listOf(Color(0xFFCFFAFE), Color(0xFFE0F2FE))
        "grad-lime" -> listOf(Color(0xFFA3E635), Color(0xFF22C55E))
        "grad-lilac" -> listOf(Color(0xFF8B5CF6), Color(0xFF38BDF8))
        "grad-royal" -> listOf(Color(0xFF1D4ED8), Color(0xFF6366F1))
        "grad-sky" -> listOf(Color(0xFF3B82F6), Color(0xFF67E8F9))
        "grad-emerald" -> listOf(Color(0xFF065F46), Color(0xFF10B981))
        "grad-onyx-silk" -> listOf(Color(0xFF111827), Color(0xFF4B5563))
        "soft-pink", "pink", "blush" -> listOf(Color(0xFFEC4899), Color(0xFFF472B6))
        "deep-blue" -> listOf(Color(0xFF2563EB), Color(0xFF38BDF8))
        "deep-violet" -> listOf(Color(0xFF8B5CF6), Color(0xFF6366F1))
        "emerald" -> listOf(Color(0xFF14B8A6), Color(0xFF10B981))
        "carbon" -> listOf(Color(0xFF1F2937), Color(0xFF374151))
        "cherry" -> listOf(Color(0xFFF97316), Color(0xFFEF4444))
        "soft-amber" -> listOf(Color(0xFFFBBF24), Color(0xFFFDE68A))
        "indigo" -> listOf(Color(0xFF8B5CF6), Color(0xFF6366F1))
        "onyx-silk" -> listOf(Color(0xFF1F2937), Color(0xFF374151))
        "orange" -> listOf(Color(0xFFF97316), Color(0xFFEF4444))
        "sunset" -> listOf(Color(0xFFF97316), Color(0xFFEF4444))
        "violet" -> listOf(Color(0xFF8B5CF6), Color(0xFF6366F1))
        "yellow" -> listOf(Color(0xFFFBBF24), Color(0xFFFDE68A))
        "light-blue" -> listOf(Color(0xFF38BDF8), Color(0xFF67E8F9))
        "turquoise" -> listOf(Color(0xFF14B8A6), Color(0xFF10B981))
        "ice" -> listOf(Color(0xFF38BDF8), Color(0xFF67E8F9))
        "ink" -> listOf(Color(0xFF1F2937), Color(0xFF374151))
        "red" -> listOf(Color(0xFFF97316), Color(0xFFEF4444))
        "sky" -> listOf(Color(0xFF38BDF8), Color(0xFF67E8F9))
        "base" -> listOf(base, base)
        "blue" -> listOf(Color(0xFF2563EB), Color(0xFF38BDF8))
        "coal" -> listOf(Color(0xFF1F2937), Color(0xFF374151))
        "cyan" -> listOf(Color(0xFF38BDF8), Color(0xFF67E8F9))
        "gold" -> listOf(Color(0xFFFBBF24), Color(0xFFF59E0B))
        "lime" -> listOf(Color(0xFF84CC16), Color(0xFF4ADE80))
        "mint" -> listOf(Color(0xFF34D399), Color(0xFF2DD4BF))
        "noir" -> listOf(Color(0xFF1F2937), Color(0xFF374151))
        "onyx" -> listOf(Color(0xFF1F2937), Color(0xFF374151))
        "plum" -> listOf(Color(0xFF8B5CF6), Color(0xFF6366F1))
        "rose" -> listOf(Color(0xFFF472B6), Color(0xFFFB7185))
        "teal" -> listOf(Color(0xFF14B8A6), Color(0xFF10B981))
        "cashmere" -> listOf(Color(0xFF1F2937), Color(0xFF374151))
        "coral" -> listOf(Color(0xFFF97316), Color(0xFFEF4444))
        "ember" -> listOf(Color(0xFFF97316), Color(0xFFEF4444))
        "frost" -> listOf(Color(0xFF38BDF8), Color(0xFF67E8F9))
        "graphite" -> listOf(Color(0xFF1F2937), Color(0xFF374151))
        "lilac" -> listOf(Color(0xFF8B5CF6), Color(0xFF6366F1))
        "night" -> listOf(Color(0xFF111827), Color(0xFF1F2937))
        "ocean" -> listOf(Color(0xFF2563EB), Color(0xFF38BDF8))
        "peach" -> listOf(Color(0xFFFBBF24), Color(0xFFF9A8D4))
        "polar" -> listOf(Color(0xFFF8FAFC), Color(0xFFE5E7EB))
        "royal" -> listOf(Color(0xFF8B5CF6), Color(0xFF6366F1))
        "slate" -> listOf(Color(0xFF4B5563), Color(0xFF374151))
        "smoke" -> listOf(Color(0xFF6B7280), Color(0xFF94A3B8))
        "steel" -> listOf(Color(0xFF6B7280), Color(0xFF94A3B8))
        "storm" -> listOf(Color(0xFF1F2937), Color(0xFF374151))
        "sunny" -> listOf(Color(0xFFFBBF24), Color(0xFFFDE68A))
        "white" -> listOf(Color(0xFFF8FAFC), Color(0xFFE5E7EB))
        "cool-gray" -> listOf(Color(0xFF6B7280), Color(0xFF94A3B8))
        "obsidian" -> listOf(Color(0xFF1F2937), Color(0xFF374151))
        "champagne" -> listOf(Color(0xFFFBBF24), Color(0xFFF59E0B))
        "platinum" -> listOf(Color(0xFFF8FAFC), Color(0xFFE5E7EB))
        "sapphire" -> listOf(Color(0xFF2563EB), Color(0xFF38BDF8))
        // Unknown style ids fall back to a flat gradient of the base color
        else -> listOf(base, base)
    }
}
