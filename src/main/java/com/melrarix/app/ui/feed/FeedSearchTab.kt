/*
 * Lists the three tabs a feed search screen can show.
 */
package com.melrarix.app.ui.feed

internal enum class FeedSearchTab {
    Top,
    Users,
    Videos,
}
