/*
 * One remote composer result: key, kind, title, subtitle and optional avatar URL, with user, group
 * and community payloads that stay null unless supplied.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.PublicGroupDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.UserDto

internal data class NewMessageComposerRemoteResult(
    val key: String,
    val kind: NewMessageComposerRemoteResultKind,
    val title: String,
    val subtitle: String,
    val avatarUrl: String?,
    val user: UserDto? = null,
    val group: PublicGroupDto? = null,
    val community: PublicProfileCommunityDto? = null,
)
