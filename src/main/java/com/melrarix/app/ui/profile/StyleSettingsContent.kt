/*
 * Shows the Style info card and three rows, one per place, each opening that place's section
 * screen.
 */
package com.melrarix.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Melrarix Style: what customisation is, and the three places it applies to. */
@Composable
internal fun StyleSettingsContent(open: (ProfileSettingsDestination) -> Unit) {
    AccountCard(ComposableSingletonsProfileAccountSecurityScreens.melrarixStyleInfoRows)
    // Each item carries a representative key. The destination is derived from that key's name
    // rather than stored, so pointing an item at a key with another prefix changes where it leads.
    listOf(
        StyleCatalogItemUi(StylePickerKey.ProfileBackground, Icons.Rounded.Person, Color(0xFF8B5CF6), ProfileSettingsDestination.StyleProfile.title(), ProfileSettingsL10n.styleProfileSubtitle()),
        StyleCatalogItemUi(StylePickerKey.ChatBackground, Icons.Rounded.Chat, Color(0xFF57C4F5), ProfileSettingsDestination.StyleChat.title(), t("Темы, пузыри и оформление чатов", "Themes, bubbles and chat styling")),
        StyleCatalogItemUi(StylePickerKey.FindMeBackground, Icons.Rounded.QrCodeScanner, Color(0xFF67D5DF), ProfileSettingsDestination.StyleFindMe.title(), t("Оформление QR и страницы", "QR and page appearance")),
    ).forEach { item ->
        val destination = when {
            // The checks run in order, and a key starting with neither prefix goes to the profile
            // section.
            item.key.name.startsWith("Chat") -> ProfileSettingsDestination.StyleChat
            item.key.name.startsWith("FindMe") -> ProfileSettingsDestination.StyleFindMe
            else -> ProfileSettingsDestination.StyleProfile
        }
        // The destination's name doubles as the test tag, for example StyleChat.
        SettingsRow(SettingsRowModel(item.icon, item.tint, item.title, item.subtitle, onClick = { open(destination) }), destination.name)
    }
}
