/*
 * Names the four modes a new-message composer can be in.
 */
package com.melrarix.app.feature.chats

enum class NewMessageComposerMode {
    Root,
    Contact,
    JoinGroup,
    JoinChannel
}
