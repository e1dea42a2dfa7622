/*
 * Enumerates eight group admin routes, with Root declared first.
 */
package com.melrarix.app.feature.chats

/**
 * Ordinals follow declaration order, so Root is zero.
 */
internal enum class GroupAdminRoute {
    Root,
    Type,
    Permissions,
    Invites,
    Admins,
    Requests,
    Members,
    Blacklist,
}
