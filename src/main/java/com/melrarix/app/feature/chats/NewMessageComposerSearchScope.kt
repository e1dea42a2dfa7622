/*
 * Two scopes a new-message composer search can use: contacts or global.
 */
package com.melrarix.app.feature.chats

internal enum class NewMessageComposerSearchScope {
    Contacts,
    Global,
}
