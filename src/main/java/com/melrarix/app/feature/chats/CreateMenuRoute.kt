package com.melrarix.app.feature.chats

/**
 * File-private; reordering these entries changes their ordinals and the order returned by entries.
 */
private enum class CreateMenuRoute {
    Root,
    ContactMenu,
    ContactSearch,
    ContactToken,
    JoinGroupMenu,
    JoinGroupUsername,
    JoinGroupToken,
    JoinChannelMenu,
    JoinChannelUsername,
    JoinChannelToken,
    CreateGroup,
    CreateChannel,
}
