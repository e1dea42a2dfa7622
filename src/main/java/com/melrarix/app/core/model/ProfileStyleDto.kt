/*
 * Groups optional string values, one for each profile, find-me and chat element named by its
 * field; every field defaults to null, so a call with no arguments sets none of them.
 */
package com.melrarix.app.core.model

/**
 * As a data class, equality and copy() cover all 25 fields, so copy(chatFont = x) changes only
 * that one value.
 */
data class ProfileStyleDto(
    val background: String? = null,
    val nickname: String? = null,
    val avatarGlow: String? = null,
    val avatarStroke: String? = null,
    val followButton: String? = null,
    val communityButton: String? = null,
    val statsColor: String? = null,
    val bioColor: String? = null,
    val sectionColor: String? = null,
    val messageButton: String? = null,
    val messageSquare: String? = null,
    val findmeBackground: String? = null,
    val findmeQrBackground: String? = null,
    val findmeButtons: String? = null,
    val findmeNickname: String? = null,
    val chatHeader: String? = null,
    val chatBackground: String? = null,
    val chatInput: String? = null,
    val chatMyBubble: String? = null,
    val chatMyText: String? = null,
    val chatPeerBubble: String? = null,
    val chatPeerText: String? = null,
    val chatName: String? = null,
    val chatStatus: String? = null,
    val chatFont: String? = null,
)
