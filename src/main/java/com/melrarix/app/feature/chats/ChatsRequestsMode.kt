/*
 * Enumerates the three chats request modes; declaration order fixes each ordinal.
 */
package com.melrarix.app.feature.chats

internal enum class ChatsRequestsMode {
    Code,
    Nickname,
    Group
}
