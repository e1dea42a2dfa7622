package com.melrarix.app.core.model

/**
 * Only id is required; every other field defaults to null, so a partial object still builds, and
 * null means "not given" rather than false or zero. Data-class equality compares all fields, so
 * two copies differing only in unread are unequal.
 */
data class GroupDto(
    val id: Int,
    val publicId: String? = null,
    val username: String? = null,
    val name: String? = null,
    val description: String? = null,
    val avatar: String? = null,
    val role: String? = null,
    val joinedAt: String? = null,
    val isDm: Boolean? = null,
    val isPhoneDm: Boolean? = null,
    val type: String? = null,
    val visibility: String? = null,
    val commentsEnabled: Boolean? = null,
    val showChannelInProfile: Boolean? = null,
    val showChannelUnderVideo: Boolean? = null,
    val isPaid: Boolean? = null,
    val paidGraceDays: Int? = null,
    val trialDays: Int? = null,
    val showPaidBadge: Boolean? = null,
    val discussionGroupId: Int? = null,
    val discussionForId: Int? = null,
    val unread: Int? = null,
    val peer: GroupPeerDto? = null,
    val dmTrustState: String? = null,
    val peerDmTrustState: String? = null,
    val pendingPublicDmState: PendingPublicDmState? = null,
    val lastMessage: GroupLastMessageDto? = null,
    val pinnedAt: String? = null,
    val dmRepliedAt: String? = null,
    val mutedAt: String? = null,
    val contentProtectionEnabled: Boolean? = null,
    val peerContentProtectionEnabled: Boolean? = null,
    val lastMessageAt: String? = null,
    val lastMessagePreview: String? = null,
    val approvedJoin: Boolean? = null,
    val requireApproval: Boolean? = null,
)
