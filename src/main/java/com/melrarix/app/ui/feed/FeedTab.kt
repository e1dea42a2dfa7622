/*
 * The two feed tab values; their ordinals follow declaration order.
 */
package com.melrarix.app.ui.feed

internal enum class FeedTab { Following, ForYou }
