/*
 * Lists the three kinds a remote composer result can be tagged with.
 */
package com.melrarix.app.feature.chats

internal enum class NewMessageComposerRemoteResultKind {
    User,
    Group,
    Channel,
}
