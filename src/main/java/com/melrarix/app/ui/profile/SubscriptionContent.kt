/*
 * Shows the account's Plus status once the referral summary arrives, followed by the fixed feature
 * card and two document rows whose click actions are built from the current context.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer

/** Melrarix Plus: whether the account has it, what it gives, and the documents it is sold under. */
@Composable
internal fun SubscriptionContent(container: AppContainer) {
    val context = LocalContext.current
    // Null means the status is not known yet. The status line stays hidden until a fetch succeeds,
    // and stays hidden for good if it fails.
    val plusActive = remember { mutableStateOf<Boolean?>(null) }
    // A missing plusActive counts as inactive, so only an explicit true reads as active.
    LaunchedEffect(Unit) { runCatching { container.api.fetchReferralSummary() }.onSuccess { plusActive.value = it.plusActive == true } }
    plusActive.value?.let { active ->
        Text(
            if (active) t("Melrarix Plus активна", "Melrarix Plus is active") else t("Melrarix Plus не подключена", "Melrarix Plus is not active"),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(16.dp).testTag("subscription_status"),
        )
    }
    // The feature card is fixed and does not depend on whether Plus is active.
    AccountCard(ComposableSingletonsProfileAccountSecurityScreens.plusFeatureRows)
    // Both document rows pass an empty subtitle string.
    SettingsRow(SettingsRowModel(Icons.Rounded.Lock, Color(0xFF22C55E), ProfileSettingsL10n.aboutPrivacy(), "", onClick = subscriptionPrivacyAction(context)), "subscription_privacy")
    SettingsRow(SettingsRowModel(Icons.Rounded.Description, Color(0xFF6366F1), ProfileSettingsL10n.aboutAppleEula(), "", onClick = subscriptionAppleEulaAction(context)), "subscription_eula")
}
