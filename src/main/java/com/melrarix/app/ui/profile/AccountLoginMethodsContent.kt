/*
 * Two read-only rows with no click actions. Each turns a nullable Boolean on UserDto into an
 * enabled or disabled label.
 */
package com.melrarix.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.melrarix.app.core.model.UserDto

/** How this account signs in: its email (and whether it is confirmed), and Apple sign-in. */
@Composable
internal fun AccountLoginMethodsContent(user: UserDto) {
    // A null emailVerified counts as disabled, the same as false. A missing email shows the
    // not-added text in place of the address.
    SettingsRow(
        SettingsRowModel(
            Icons.Rounded.Email, Color(0xFF3B82F6), ProfileSettingsL10n.loginMethodsEmail(), user.email ?: ProfileSettingsL10n.notAdded(),
            trailing = if (user.emailVerified == true) ProfileSettingsL10n.enabled() else ProfileSettingsL10n.disabled(),
        ),
        "login_email",
    )
    // The title is fixed text and is not localized. A null hasAppleSignIn is treated as false.
    SettingsRow(
        SettingsRowModel(Icons.Rounded.Lock, Color(0xFF6366F1), "Apple", "", trailing = if (user.hasAppleSignIn == true) ProfileSettingsL10n.enabled() else ProfileSettingsL10n.disabled()),
        "login_apple",
    )
}
