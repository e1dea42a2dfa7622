/*
 * Fixed capture duration choices, each carrying its length in seconds.
 */
package com.melrarix.app.ui.feed

private enum class FeedCaptureDurationOption(val seconds: Int) {
    S15(15),
    S30(30),
    S60(60),
}
