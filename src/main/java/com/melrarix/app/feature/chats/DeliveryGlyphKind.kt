package com.melrarix.app.feature.chats

/**
 * Visible only in this file; ordinals follow declaration order, so None is zero.
 */
private enum class DeliveryGlyphKind {
    None,
    Single,
    Double,
}
