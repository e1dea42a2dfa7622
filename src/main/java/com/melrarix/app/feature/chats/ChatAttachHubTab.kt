/*
 * Six attach hub tabs, whose ordinals follow this declaration order.
 */
package com.melrarix.app.feature.chats

enum class ChatAttachHubTab {
    Gallery,
    Gift,
    Wallet,
    File,
    Location,
    Checklist,
}
