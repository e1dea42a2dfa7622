/*
 * Edits two donation settings kept on the device. The confirm toggle writes through
 * HeartsDonationConfirmToggle, and the amount field saves itself as the user types.
 */
package com.melrarix.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.melrarix.app.core.AppContainer

/** Feed donations: ask before sending, and the default amount; both kept on the device. */
@Composable
internal fun HeartsDonationSettingsContent(container: AppContainer) {
    val settings = container.appSettingsStore
    val toggle = remember(settings) { HeartsDonationConfirmToggle(settings) }
    // The field text is seeded once from the store; later changes to the store are not reflected
    // in the field.
    val amountText = remember { mutableStateOf(settings.heartsFeedDefaultDonationAmount.toString()) }
    AccountNote(ProfileSettingsL10n.heartsDonationsSubtitle())
    ToggleRow(ToggleRowModel(Icons.Rounded.Favorite, MaterialTheme.colorScheme.primary, t("Подтверждать донат", "Confirm donations"), settings.heartsFeedConfirmDonation, toggle), "heartsConfirmDonation")
    AccountField(amountText, t("Сумма доната по умолчанию", "Default donation amount"), "hearts_default_donation")
    // Runs after every edit of the field. Only text that parses as an Int after trimming is saved:
    // "12 " saves 12, while "" or "1a" keep the last stored amount.
    LaunchedEffect(amountText.value) { amountText.value.trim().toIntOrNull()?.let { settings.updateHeartsFeedDefaultDonationAmount(it) } }
}
