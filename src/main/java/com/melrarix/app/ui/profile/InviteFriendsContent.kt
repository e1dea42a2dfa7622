/*
 * Renders the invitations screen from one referral summary that is fetched once when the screen
 * enters composition. Until that summary arrives, at most an error line shows. After that, every
 * row reads the same snapshot, so writing a new summary into its state redraws the whole screen.
 * Copying and sharing go through action objects built from the code and the operational flag.
 * Applying a friend's code runs in the screen's coroutine scope and receives the loading, summary
 * and error holders, while the custom code row only hands a destination to open.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ReferralSummaryDto
import kotlinx.coroutines.launch

/**
 * Invitations: the account's code to copy or share, how the bonus works, the counts and history,
 * applying a friend's code (once per account), and the way to a custom code.
 */
@Composable
internal fun InviteFriendsContent(container: AppContainer, open: (ProfileSettingsDestination) -> Unit, onShowNotice: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val summary = remember { mutableStateOf<ReferralSummaryDto?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val applyCodeInput = remember { mutableStateOf("") }
    val isApplyingCode = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf(false) }
    // Keyed on Unit, so the fetch runs once per entry into composition and not on recomposition;
    // no notice is passed.
    LaunchedEffect(Unit) { inviteFriendsSettingsRefresh(isLoading, container, onShowNotice, summary, errorText) }
    // The error line sits above the early return, so a failed first load shows only this line.
    errorText.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp).testTag("invite_error")) }
    // This is an early return from the composable: nothing below is emitted until a summary has
    // loaded.
    val current = summary.value ?: return
    // A null flag counts as operational; only an explicit false disables copy and share and shows
    // the paused row.
    val canUseReferralActions = current.referralCodeOperational != false
    // A custom code wins over the standard one, so customCode "MOON" with code "AB12" shows
    // "MOON".
    val referralCode = current.customCode ?: current.code
    if (!canUseReferralActions) Column { ComposableSingletonsProfileAccountSecurityScreens.referralCodesPausedRow(this) }
    Text(referralCode, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(horizontal = 16.dp).testTag("invite_code"))
    Row(modifier = Modifier.padding(horizontal = 16.dp)) {
        // The label switches to "Copied" once copied is true; nothing on this screen sets it back.
        OutlinedButton(
            onClick = CopyReferralCodeAction(canUseReferralActions, referralCode, context, onShowNotice, copied),
            modifier = Modifier.padding(end = 8.dp).testTag("invite_copy"),
        ) { Text(if (copied.value) t("Скопировано", "Copied") else t("Копировать", "Copy")) }
        // The invitee's reward goes along so the shared text can name the friend's bonus.
        OutlinedButton(
            onClick = ShareReferralAction(canUseReferralActions, referralCode, current.inviteeReward, context),
            modifier = Modifier.testTag("invite_share"),
        ) { Text(t("Поделиться", "Share")) }
    }
    // The inviter's reward comes first and the friend's second, both counted in hearts.
    AccountNote(t("Вы получите ${current.inviteReward}, друг — ${current.inviteeReward} сердечек.", "You get ${current.inviteReward}, your friend ${current.inviteeReward} hearts."))
    AccountCard(ComposableSingletonsProfileAccountSecurityScreens.inviteStepsRows)
    AccountNote(
        t(
            "Приглашено: ${current.stats.invited} · начислено: ${current.stats.rewarded} · ожидают: ${current.stats.pending} · сердечек: ${current.stats.totalHearts}",
            "Invited: ${current.stats.invited} · rewarded: ${current.stats.rewarded} · pending: ${current.stats.pending} · hearts: ${current.stats.totalHearts}",
        ),
    )
    // Each history entry becomes one note in the order the summary lists them.
    current.history.forEach { AccountNote("${it.name} · ${it.status} · ${it.amount}") }
    // Only an explicit true shows the field; null hides it, as false does.
    if (current.canApplyReferralCode == true) {
        AccountField(applyCodeInput, t("Код друга", "Friend's code"), "invite_apply_input")
        // The button is disabled while a request runs or the field is blank, and the code is
        // trimmed before it is sent.
        Button(
            enabled = !isApplyingCode.value && applyCodeInput.value.isNotBlank(),
            onClick = { scope.launch { applyReferralCode(isApplyingCode, container, applyCodeInput.value.trim(), applyCodeInput, isLoading, onShowNotice, summary, errorText) } },
            modifier = Modifier.padding(horizontal = 16.dp).testTag("invite_apply"),
        ) { Text(t("Применить", "Apply")) }
    }
    // The status is appended only when present, for example "Applied code: AB12 · pending".
    current.appliedReferralCode?.let { code ->
        AccountNote(t("Применён код: ", "Applied code: ") + code + (current.appliedReferralStatus?.let { " · $it" } ?: ""))
    }
    // The subtitle is the active custom code, or empty when the account has none.
    SettingsRow(
        SettingsRowModel(Icons.Rounded.Edit, Color(0xFF6366F1), ProfileSettingsDestination.InviteFriendsCustomCode.title(), current.customCode.orEmpty(), onClick = { open(ProfileSettingsDestination.InviteFriendsCustomCode) }),
        "InviteFriendsCustomCode",
    )
}
