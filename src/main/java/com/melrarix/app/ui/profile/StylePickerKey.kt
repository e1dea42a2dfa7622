/*
 * Names each style slot a picker can edit on the profile, find-me and chat screens. Each constant
 * is only an identifier, and no data is attached to any of them here.
 */
package com.melrarix.app.ui.profile

enum class StylePickerKey {
    ProfileBackground,
    ProfileAvatarGlow,
    ProfileAvatarStroke,
    ProfileNickname,
    ProfileStatsColor,
    ProfileFollowButton,
    ProfileCommunityButton,
    ProfileMessageButton,
    ProfileMessageSquare,
    ProfileBioColor,
    ProfileSectionColor,
    FindMeBackground,
    FindMeQrBackground,
    FindMeButtons,
    FindMeNickname,
    ChatBackground,
    ChatHeader,
    ChatName,
    ChatStatus,
    ChatInput,
    ChatMyBubble,
    ChatMyText,
    ChatPeerBubble,
    ChatPeerText,
    ChatFont,
}
