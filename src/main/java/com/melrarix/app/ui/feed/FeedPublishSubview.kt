/*
 * Screens the feed publish flow can switch between.
 */
package com.melrarix.app.ui.feed

private enum class FeedPublishSubview {
    Main,
    Audience,
    Surface,
    Privacy,
    Targeting
}
