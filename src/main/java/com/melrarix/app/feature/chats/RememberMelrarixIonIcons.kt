package com.melrarix.app.feature.chats

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import com.melrarix.app.R

/**
 * Must be called from a composition, since each vectorResource call is composable. Nothing here is
 * remembered: every call builds a new MelrarixIonIcons, and only the vectorResource calls cache their
 * parsed vectors. Because this is a data class, two results compare equal when each pair of
 * vectors is equal, so a rebuilt set need not count as changed.
 */
@Composable
internal fun rememberMelrarixIonIcons(): MelrarixIonIcons = MelrarixIonIcons(
    add = ImageVector.vectorResource(R.drawable.ic_ion_add),
    edit = ImageVector.vectorResource(R.drawable.ic_ion_create),
    chat = ImageVector.vectorResource(R.drawable.ic_ion_chatbubble_ellipses_outline),
    channel = ImageVector.vectorResource(R.drawable.ic_ion_megaphone_outline),
    settings = ImageVector.vectorResource(R.drawable.ic_ion_settings_outline),
    settingsStroke = ImageVector.vectorResource(R.drawable.ic_ion_settings_stroke),
    share = ImageVector.vectorResource(R.drawable.ic_ion_share_social_outline),
    leave = ImageVector.vectorResource(R.drawable.ic_ion_log_out_outline),
    notifications = ImageVector.vectorResource(R.drawable.ic_ion_notifications),
    notificationsOff = ImageVector.vectorResource(R.drawable.ic_ion_notifications_off),
    people = ImageVector.vectorResource(R.drawable.ic_ion_people),
    person = ImageVector.vectorResource(R.drawable.ic_ion_person_outline),
    qr = ImageVector.vectorResource(R.drawable.ic_ion_qr_code),
    qrOutline = ImageVector.vectorResource(R.drawable.ic_ion_qr_code_outline),
    info = ImageVector.vectorResource(R.drawable.ic_ion_information_circle),
    gift = ImageVector.vectorResource(R.drawable.ic_ion_gift),
    search = ImageVector.vectorResource(R.drawable.ic_ion_search),
    copy = ImageVector.vectorResource(R.drawable.ic_ion_copy_outline),
    link = ImageVector.vectorResource(R.drawable.ic_ion_link_outline),
    chevronRight = ImageVector.vectorResource(R.drawable.ic_ion_chevron_forward),
    ellipsis = ImageVector.vectorResource(R.drawable.ic_ion_ellipsis_horizontal),
    newspaper = ImageVector.vectorResource(R.drawable.ic_ion_newspaper),
    play = ImageVector.vectorResource(R.drawable.ic_ion_play),
    playCircle = ImageVector.vectorResource(R.drawable.ic_ion_play_circle),
    personCircle = ImageVector.vectorResource(R.drawable.ic_ion_person_circle),
)
