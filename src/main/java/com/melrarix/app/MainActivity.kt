/*
 * Shows a splash screen, gets the shared AppContainer, hands any deep link in the launching intent
 * to one of three link stores, and then composes MelrarixApp inside a theme picked from the saved
 * theme mode. When the activity is already running, onNewIntent repeats the same routing for each
 * new intent, so links opened either way reach the same stores.
 */
package com.melrarix.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.session.ContactInviteDeepLinkStore
import com.melrarix.app.core.session.InviteLinkDeepLinkStore
import com.melrarix.app.core.session.PublicChannelLinkDeepLinkStore
import com.melrarix.app.core.settings.AppThemeMode
import com.melrarix.app.ui.MelrarixApp
import com.melrarix.app.ui.theme.MelrarixTheme

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to be called before super.onCreate, or the splash theme is not
        // applied to the window.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        val container = AppContainer.from(this)

        // Runs before setContent, so the link code is already submitted when the UI is first
        // composed.
        handleInviteIntent(intent, container)

        setContent {
            val themeMode = container.appSettingsStore.themeMode
            // SYSTEM follows the device setting. For example, on a phone in dark mode, SYSTEM and
            // DARK both give true and LIGHT gives false.
            val isDarkTheme = when (themeMode) {
                AppThemeMode.SYSTEM -> isSystemInDarkTheme()
                AppThemeMode.LIGHT -> false
                AppThemeMode.DARK -> true
            }

            MelrarixTheme(
                darkTheme = isDarkTheme
            ) {
                MelrarixApp()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of `intent` return this one and not the
        // original launch intent.
        setIntent(intent)
        handleInviteIntent(intent, AppContainer.from(this))
    }

    // Routes a deep link to the first store that recognises it: contact invite, invite link, then public channel.
    private fun handleInviteIntent(intent: Intent?, container: AppContainer) {
        val data = intent?.data
        val contactInviteCode = ContactInviteDeepLinkStore.extractCode(data)
        // The return stops the routing at the first match, so one link is never submitted to two
        // stores.
        if (contactInviteCode != null) { container.contactInviteDeepLinkStore.submit(contactInviteCode); return }
        val inviteCode = InviteLinkDeepLinkStore.extractCode(data)
        if (inviteCode != null) { container.inviteLinkDeepLinkStore.submit(inviteCode); return }
        val slug = PublicChannelLinkDeepLinkStore.extractSlug(data)
        if (slug != null) { container.publicChannelLinkDeepLinkStore.submit(slug) }
    }
}
