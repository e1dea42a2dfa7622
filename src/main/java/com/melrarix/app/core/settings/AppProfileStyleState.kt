/*
 * Holds one style key per element of the profile, findme and chat screens, and converts it to and
 * from ProfileStyleDto. Every key defaults to "base" except chatFont, which defaults to "system".
 * toDto copies each field into the DTO as is. fromDto reads a DTO back and gives any null field
 * the same default the constructor uses.
 */
package com.melrarix.app.core.settings

import com.melrarix.app.core.model.ProfileStyleDto

/**
 * As a data class, equality covers all 25 keys, and copy can change one key while keeping the
 * rest.
 */
data class AppProfileStyleState(
    val profileBackground: String = "base",
    val profileNickname: String = "base",
    val profileAvatarGlow: String = "base",
    val profileAvatarStroke: String = "base",
    val profileFollowButton: String = "base",
    val profileCommunityButton: String = "base",
    val profileStatsColor: String = "base",
    val profileBioColor: String = "base",
    val profileSectionColor: String = "base",
    val profileMessageButton: String = "base",
    val profileMessageSquare: String = "base",
    val findmeBackground: String = "base",
    val findmeQrBackground: String = "base",
    val findmeButtons: String = "base",
    val findmeNickname: String = "base",
    val chatHeader: String = "base",
    val chatBackground: String = "base",
    val chatInput: String = "base",
    val chatMyBubble: String = "base",
    val chatMyText: String = "base",
    val chatPeerBubble: String = "base",
    val chatPeerText: String = "base",
    val chatName: String = "base",
    val chatStatus: String = "base",
    val chatFont: String = "system",
) {
    /**
     * The profile-prefixed fields map to unprefixed DTO names (profileBackground goes to
     * background), while the findme and chat fields keep their names. Every argument is a non-null
     * String, so the DTO never receives null from this path.
     */
    fun toDto(): ProfileStyleDto = ProfileStyleDto(
        background = profileBackground,
        nickname = profileNickname,
        avatarGlow = profileAvatarGlow,
        avatarStroke = profileAvatarStroke,
        followButton = profileFollowButton,
        communityButton = profileCommunityButton,
        statsColor = profileStatsColor,
        bioColor = profileBioColor,
        sectionColor = profileSectionColor,
        messageButton = profileMessageButton,
        messageSquare = profileMessageSquare,
        findmeBackground = findmeBackground,
        findmeQrBackground = findmeQrBackground,
        findmeButtons = findmeButtons,
        findmeNickname = findmeNickname,
        chatHeader = chatHeader,
        chatBackground = chatBackground,
        chatInput = chatInput,
        chatMyBubble = chatMyBubble,
        chatMyText = chatMyText,
        chatPeerBubble = chatPeerBubble,
        chatPeerText = chatPeerText,
        chatName = chatName,
        chatStatus = chatStatus,
        chatFont = chatFont,
    )

    companion object {
        // Only null is replaced by a default: an empty string or an unknown key is kept unchanged.
        // The fallbacks match the constructor defaults, so a DTO whose fields are all null yields
        // the same state as AppProfileStyleState(). For example, a null chatFont becomes "system",
        // but a null chatName becomes "base".
        fun fromDto(dto: ProfileStyleDto): AppProfileStyleState = AppProfileStyleState(
            profileBackground = dto.background ?: "base",
            profileNickname = dto.nickname ?: "base",
            profileAvatarGlow = dto.avatarGlow ?: "base",
            profileAvatarStroke = dto.avatarStroke ?: "base",
            profileFollowButton = dto.followButton ?: "base",
            profileCommunityButton = dto.communityButton ?: "base",
            profileStatsColor = dto.statsColor ?: "base",
            profileBioColor = dto.bioColor ?: "base",
            profileSectionColor = dto.sectionColor ?: "base",
            profileMessageButton = dto.messageButton ?: "base",
            profileMessageSquare = dto.messageSquare ?: "base",
            findmeBackground = dto.findmeBackground ?: "base",
            findmeQrBackground = dto.findmeQrBackground ?: "base",
            findmeButtons = dto.findmeButtons ?: "base",
            findmeNickname = dto.findmeNickname ?: "base",
            chatHeader = dto.chatHeader ?: "base",
            chatBackground = dto.chatBackground ?: "base",
            chatInput = dto.chatInput ?: "base",
            chatMyBubble = dto.chatMyBubble ?: "base",
            chatMyText = dto.chatMyText ?: "base",
            chatPeerBubble = dto.chatPeerBubble ?: "base",
            chatPeerText = dto.chatPeerText ?: "base",
            chatName = dto.chatName ?: "base",
            chatStatus = dto.chatStatus ?: "base",
            chatFont = dto.chatFont ?: "system",
        )
    }
}
