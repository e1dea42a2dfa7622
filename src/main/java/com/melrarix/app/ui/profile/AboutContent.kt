/*
 * A settings screen of six rows drawn through SettingsRow, each with its own test tag. The version
 * row only shows text, two document rows take their click actions from the subscription action
 * helpers, and the last three rows share one mail helper that differs only in the subject it is
 * given.
 */
package com.melrarix.app.ui.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.melrarix.app.BuildConfig

/** Version, documents and support: the documents open in the browser, support in the mail app. */
@Composable
internal fun AboutContent() {
    val context = LocalContext.current
    // Builds an ACTION_SENDTO mailto intent to the support address with the given subject and
    // wraps it in a chooser. FLAG_ACTIVITY_NEW_TASK lets the start work even when the Context from
    // LocalContext is not an Activity.
    val mail: (String) -> Unit = { subject ->
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${ProfileSettingsL10n.supportEmail()}")).putExtra(Intent.EXTRA_SUBJECT, subject)
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    // The subtitle is empty, so SettingsRow hides it. There is no onClick, so the row is not
    // clickable and only shows the version name as trailing text.
    SettingsRow(SettingsRowModel(Icons.Rounded.Info, Color(0xFF3B82F6), ProfileSettingsL10n.aboutVersion(), "", trailing = BuildConfig.VERSION_NAME), "about_version")
    SettingsRow(SettingsRowModel(Icons.Rounded.Lock, Color(0xFF22C55E), ProfileSettingsL10n.aboutPrivacy(), "", onClick = subscriptionPrivacyAction(context)), "about_privacy")
    SettingsRow(SettingsRowModel(Icons.Rounded.Description, Color(0xFF6366F1), ProfileSettingsL10n.aboutAppleEula(), "", onClick = subscriptionAppleEulaAction(context)), "about_eula")
    // Only the support row shows the address as its subtitle. The feedback and bug rows below pass
    // their own titles to the mail helper as the subject.
    SettingsRow(SettingsRowModel(Icons.Rounded.Email, Color(0xFFF59E0B), ProfileSettingsL10n.aboutSupport(), ProfileSettingsL10n.supportEmail(), onClick = { mail(ProfileSettingsL10n.aboutSupport()) }), "about_support")
    SettingsRow(SettingsRowModel(Icons.Rounded.Email, Color(0xFF14B8A6), ProfileSettingsL10n.aboutFeedback(), "", onClick = { mail(ProfileSettingsL10n.aboutFeedback()) }), "about_feedback")
    SettingsRow(SettingsRowModel(Icons.Rounded.BugReport, Color(0xFFEF4444), ProfileSettingsL10n.aboutReportBug(), "", onClick = { mail(ProfileSettingsL10n.aboutReportBug()) }), "about_bug")
}
