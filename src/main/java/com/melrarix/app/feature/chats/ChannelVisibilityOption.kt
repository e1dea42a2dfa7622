/*
 * Pairs each channel visibility choice with its uppercase apiValue string.
 */
package com.melrarix.app.feature.chats

enum class ChannelVisibilityOption(val apiValue: String) {
    Public("PUBLIC"),
    Private("PRIVATE"),
}
