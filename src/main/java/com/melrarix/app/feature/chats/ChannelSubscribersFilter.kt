/*
 * Names the four views the channel subscriber list can be filtered to.
 */
package com.melrarix.app.feature.chats

internal enum class ChannelSubscribersFilter {
    All,
    Trial,
    Grace,
    Requests,
}
