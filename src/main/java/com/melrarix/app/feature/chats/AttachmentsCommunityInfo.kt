/*
 * Holds an optional public link and description; either may be null.
 */
package com.melrarix.app.feature.chats

private data class AttachmentsCommunityInfo(
    val publicLink: String?,
    val description: String?
)
