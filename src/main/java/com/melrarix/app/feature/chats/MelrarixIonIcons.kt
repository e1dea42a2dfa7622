package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Ionicons vector icon set used by the chat screens.
 */
internal data class MelrarixIonIcons(
    val add: ImageVector,
    val edit: ImageVector,
    val chat: ImageVector,
    val channel: ImageVector,
    val settings: ImageVector,
    val settingsStroke: ImageVector,
    val share: ImageVector,
    val leave: ImageVector,
    val notifications: ImageVector,
    val notificationsOff: ImageVector,
    val people: ImageVector,
    val person: ImageVector,
    val qr: ImageVector,
    val qrOutline: ImageVector,
    val info: ImageVector,
    val gift: ImageVector,
    val search: ImageVector,
    val copy: ImageVector,
    val link: ImageVector,
    val chevronRight: ImageVector,
    val ellipsis: ImageVector,
    val newspaper: ImageVector,
    val play: ImageVector,
    val playCircle: ImageVector,
    val personCircle: ImageVector,
)
