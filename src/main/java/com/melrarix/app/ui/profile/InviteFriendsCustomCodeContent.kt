/*
 * Builds the custom code screen from a referral summary that the refresh lambda loads on entry and
 * again after some actions. Per-action flags (checking, purchasing, togglingCodeId,
 * isTogglingStandard) are set before a coroutine starts, so the matching controls can react before
 * the request returns. Checking writes only checkResult, which is shown as a note under the input.
 * Buying, switching a code and turning off the standard code go through separate suspend helpers,
 * each given setters or state holders for its result. The shared input field is typed by the user
 * and, when it is blank, filled by the refresh with the active custom code.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ReferralCustomCodeCheckResponseDto
import com.melrarix.app.core.model.ReferralSummaryDto
import kotlinx.coroutines.launch

/**
 * Custom referral codes: check a code, buy it with hearts (Plus accounts), switch which owned code
 * is active, and turn the standard code off. The price table shows what each length costs.
 */
@Composable
internal fun InviteFriendsCustomCodeContent(container: AppContainer, onShowNotice: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val summary = remember { mutableStateOf<ReferralSummaryDto?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf("") }
    val isTogglingStandard = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf(false) }
    // These four use property delegation, so the callbacks passed below are setter lambdas rather
    // than state holders.
    var checking by remember { mutableStateOf(false) }
    var purchasing by remember { mutableStateOf(false) }
    var checkResult by remember { mutableStateOf<ReferralCustomCodeCheckResponseDto?>(null) }
    // Id of the code whose switch request is in flight; while it is non-null, every switch in the
    // list is disabled.
    var togglingCodeId by remember { mutableStateOf<Int?>(null) }
    // Held as a lambda so that the switch and buy helpers can reload the summary after they act.
    val refresh: suspend () -> Unit = { inviteFriendsCustomCodeRefresh(container, summary, errorText, input) }
    LaunchedEffect(Unit) { refresh() }
    // This error line stays visible above the content even after a summary has loaded.
    errorText.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp).testTag("custom_code_error")) }
    // Nothing below is emitted until the first summary arrives.
    val current = summary.value ?: return
    // Unlike the operational flag, a null here counts as not allowed, so both null and false show
    // the paused row and disable Buy.
    if (current.canManageCustomCodes != true) Column { ComposableSingletonsProfileAccountSecurityScreens.referralCodesPausedShortRow(this) }
    // The copy and share row appears only when a custom code is active.
    current.customCode?.let { active ->
        Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(active, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Copy and share are blocked only by an explicit false operational flag, the same rule
            // as on the invitations screen.
            OutlinedButton(onClick = CopyCustomCodeAction(current.referralCodeOperational != false, active, context, onShowNotice, copied)) { Text(t("Копировать", "Copy")) }
            OutlinedButton(onClick = ShareCustomCodeAction(current.referralCodeOperational != false, active, current.inviteeReward, context)) { Text(t("Поделиться", "Share")) }
        }
    }
    // A null list is treated as empty, so no rows appear.
    current.customCodes.orEmpty().forEach { code ->
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("custom_code_${code.id}"), verticalAlignment = Alignment.CenterVertically) {
            Text(code.code, modifier = Modifier.weight(1f))
            // The checked state always comes from the summary; the handler does not flip it
            // locally.
            Switch(
                checked = code.isActive,
                enabled = togglingCodeId == null,
                onCheckedChange = { value ->
                    togglingCodeId = code.id
                    scope.launch { setReferralCustomCodeActive(container, code, value, { errorText.value = it }, { togglingCodeId = it }, refresh) }
                },
            )
        }
    }
    // Checked reflects standardDisabled, with null shown as off.
    ToggleRow(
        ToggleRowModel(Icons.Rounded.Lock, Color(0xFFF59E0B), t("Отключить стандартный код", "Turn off the standard code"), current.standardDisabled == true) { checked ->
            isTogglingStandard.value = true
            // The flag goes up before the coroutine starts; setStandardCodeDisabled receives the
            // same holder along with summary, error and input.
            scope.launch { setStandardCodeDisabled(container, checked, summary, errorText, input, isTogglingStandard) }
        },
        "custom_code_standard_disabled",
    )
    AccountField(input, t("Свой код", "Custom code"), "custom_code_input")
    // The result stays shown until another check replaces it.
    checkResult?.let { result ->
        AccountNote(
            when {
                // Ownership is tested first, so a code that is yours reads as yours even when
                // available is false.
                result.owned == true -> t("Этот код уже ваш.", "This code is already yours.")
                // If the code is not available, the server's reason is preferred and the generic
                // "taken" text is used only when no reason is given.
                result.available -> t("Код свободен.", "The code is available.")
                else -> result.reason ?: t("Код занят.", "The code is taken.")
            },
        )
    }
    Row(modifier = Modifier.padding(horizontal = 16.dp)) {
        // Check is disabled while a check runs or the field is blank, and the input is trimmed
        // before sending.
        OutlinedButton(
            enabled = !checking && input.value.isNotBlank(),
            onClick = { scope.launch { checkReferralCustomCode(input.value.trim(), container, { checking = it }, { checkResult = it }, { errorText.value = it }) } },
            modifier = Modifier.padding(end = 8.dp).testTag("custom_code_check"),
        ) { Text(t("Проверить", "Check")) }
        // Buy also needs an explicit true from canManageCustomCodes, in addition to a non-blank
        // field and no purchase in flight.
        Button(
            enabled = !purchasing && input.value.isNotBlank() && current.canManageCustomCodes == true,
            onClick = { scope.launch { purchaseReferralCustomCode(input.value.trim(), container, { purchasing = it }, onShowNotice, { errorText.value = it }, refresh) } },
            modifier = Modifier.testTag("custom_code_buy"),
        ) { Text(t("Купить", "Buy")) }
    }
    // The price rows are fixed content and do not depend on the summary.
    AccountCard(ComposableSingletonsProfileAccountSecurityScreens.customCodePriceRows)
}
