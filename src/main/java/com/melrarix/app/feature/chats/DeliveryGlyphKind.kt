package com.melrarix.app.feature.chats

/**
 * Ordinals follow declaration order, so None is zero.
 */
internal enum class DeliveryGlyphKind {
    None,
    Single,
    Double,
}
