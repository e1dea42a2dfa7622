/*
 * Enumerates ten route values, starting with Root, visible only within the module.
 */
package com.melrarix.app.feature.chats

internal enum class ChannelAdminRoute {
    Root,
    Type,
    Discussion,
    DiscussionCreate,
    Invites,
    Paid,
    Subscribers,
    Admins,
    AdminPicker,
    Blacklist
}
