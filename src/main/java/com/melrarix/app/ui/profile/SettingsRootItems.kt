package com.melrarix.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.DynamicFeed
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.ui.graphics.Color

/**
 * The root settings list with each entry's icon, tint and subtitle. CreatorProgram, MelrarixLive and
 * MelrarixRooms have titles but no screen, so they are not listed.
 */
internal fun settingsRootItems(): List<Pair<SettingsRootItem, String>> = listOf(
    SettingsRootItem(ProfileSettingsDestination.AccountSecurity, Icons.Rounded.Security, Color(0xFF3B82F6), ProfileSettingsL10n.accountSecurity()) to ProfileSettingsL10n.accountSecuritySubtitle(),
    SettingsRootItem(ProfileSettingsDestination.Privacy, Icons.Rounded.Shield, Color(0xFF22C55E), ProfileSettingsL10n.privacy()) to ProfileSettingsL10n.privacySubtitle(),
    SettingsRootItem(ProfileSettingsDestination.SafeKid, Icons.Rounded.ChildCare, Color(0xFF14B8A6), ProfileSettingsL10n.safeKid()) to ProfileSettingsL10n.safeKidSubtitle(),
    SettingsRootItem(ProfileSettingsDestination.Hearts, Icons.Rounded.AccountBalanceWallet, Color(0xFFEC4899), ProfileSettingsL10n.hearts()) to ProfileSettingsL10n.heartsSubtitle(),
    SettingsRootItem(ProfileSettingsDestination.Style, Icons.Rounded.Style, Color(0xFF8B5CF6), ProfileSettingsL10n.style()) to ProfileSettingsL10n.styleSubtitle(),
    SettingsRootItem(ProfileSettingsDestination.InviteFriends, Icons.Rounded.PersonAdd, Color(0xFF6366F1), ProfileSettingsL10n.inviteFriends()) to ProfileSettingsL10n.inviteFriendsSubtitle(),
    SettingsRootItem(ProfileSettingsDestination.Subscription, Icons.Rounded.Star, Color(0xFFF59E0B), ProfileSettingsL10n.subscription()) to ProfileSettingsL10n.subscriptionSubtitle(),
    SettingsRootItem(ProfileSettingsDestination.Notifications, Icons.Rounded.Notifications, Color(0xFFEF4444), ProfileSettingsL10n.notifications()) to ProfileSettingsL10n.notificationsSubtitle(),
    SettingsRootItem(ProfileSettingsDestination.TargetFeed, Icons.Rounded.DynamicFeed, Color(0xFFF97316), ProfileSettingsL10n.targetFeed()) to ProfileSettingsL10n.targetFeedSubtitle(),
    SettingsRootItem(ProfileSettingsDestination.Appearance, Icons.Rounded.Palette, Color(0xFF57C4F5), ProfileSettingsL10n.appearance()) to ProfileSettingsL10n.appearanceSubtitle(),
    SettingsRootItem(ProfileSettingsDestination.WhisperSecurity, Icons.Rounded.VpnKey, Color(0xFF10B981), ProfileSettingsL10n.whisperSecurity()) to ProfileSettingsL10n.whisperSecuritySubtitle(),
    SettingsRootItem(ProfileSettingsDestination.StorageData, Icons.Rounded.Storage, Color(0xFF64748B), ProfileSettingsL10n.storageData()) to ProfileSettingsL10n.storageDataSubtitle(),
    SettingsRootItem(ProfileSettingsDestination.LanguageRegion, Icons.Rounded.Language, Color(0xFF3B82F6), ProfileSettingsL10n.languageRegion()) to ProfileSettingsL10n.languageRegionSubtitle(),
    SettingsRootItem(ProfileSettingsDestination.About, Icons.Rounded.Info, Color(0xFF94A3B8), ProfileSettingsL10n.aboutApp()) to ProfileSettingsL10n.aboutAppSubtitle(),
)
