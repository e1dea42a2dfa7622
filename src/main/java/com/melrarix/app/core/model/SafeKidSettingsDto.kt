/*
 * Bundles the child-protection options into one immutable value; a no-argument instance has
 * enabled false, but ironCirclePlus, blockNewChats, blockRequests and blockWhisper default to
 * true.
 */
package com.melrarix.app.core.model

/**
 * Quiet hours default to 22 * 60 = 1320 for the start and 8 * 60 = 480 for the end, so the default
 * start is larger than the end; feedLimitMinutes defaults to 0.
 */
data class SafeKidSettingsDto(
    val enabled: Boolean = false,
    val pinHash: String = "",
    val ironCirclePlus: Boolean = true,
    val blockNewChats: Boolean = true,
    val whitelistOnly: Boolean = false,
    val blockRequests: Boolean = true,
    val blockWhisper: Boolean = true,
    val blockFeedNotifications: Boolean = false,
    val blockVideoCalls: Boolean = false,
    val blockAudioCalls: Boolean = false,
    val blockMedia: Boolean = false,
    val blockMediaVideo: Boolean = false,
    val blockMediaPhoto: Boolean = false,
    val blockMediaVoice: Boolean = false,
    val blockMediaFiles: Boolean = false,
    val blockFeedPublish: Boolean = false,
    val blockComments: Boolean = false,
    val blockReposts: Boolean = false,
    val hidePublicProfile: Boolean = false,
    val hidePublicProfileContacts: Boolean = false,
    val quietMode: Boolean = false,
    val quietStartMinutes: Int = 22 * 60,
    val quietEndMinutes: Int = 8 * 60,
    val feedLimitMinutes: Int = 0,
)
