package com.melrarix.app.feature.chats

/**
 * Reordering these entries changes their ordinals and the order returned by entries.
 */
internal enum class CreateMenuRoute {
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
