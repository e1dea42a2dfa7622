/*
 * Builds the account-security screens from a small kit of shared card, row, field and result
 * composables. Each screen keeps its own remembered state: a busy flag, error and success texts,
 * input drafts and a stage. It hands these MutableState holders to suspend helpers launched in a
 * rememberCoroutineScope, and the helpers change the UI by writing to them. Email and password
 * move from an entry stage to a confirm stage. Two-factor picks its branch from the user's flag
 * and any setup response. Web sessions load once, then approve, list, revoke and set a timeout
 * through dialogs.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.TwoFactorSetupResponse
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.model.WebBrowserSessionDto
import kotlinx.coroutines.launch

// Rows and cards of the account screens (ComposableSingletonsProfileAccountSecurityScreens fills them).

@Composable
internal fun AccountCard(content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs inside a Column, so callers stack rows, dividers and fields straight
    // into the card.
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) { Column(content = content) }
}

/**
 * The 56 dp start inset is the 16 dp row padding plus the 24 dp default icon plus the 16 dp gap,
 * so the line starts under the row's text rather than its icon.
 */
@Composable
internal fun AccountDivider() = HorizontalDivider(modifier = Modifier.padding(start = 56.dp))

@Composable
internal fun AccountInfoRow(iconVector: ImageVector, accent: Color, title: String, subtitle: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // No content description: the icon only decorates, and the title and subtitle beside it
        // carry the meaning.
        Icon(iconVector, contentDescription = null, tint = accent)
        Column(modifier = Modifier.padding(start = 16.dp)) {
            Text(title, style = SettingsTextStyles.detailTitle)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Same layout as AccountInfoRow under another name, so a change to AccountInfoRow changes invite
 * steps and subscription features too.
 */
@Composable
internal fun InviteStepInfoRow(iconVector: ImageVector, accent: Color, title: String, subtitle: String) = AccountInfoRow(iconVector, accent, title, subtitle)

@Composable
internal fun SubscriptionFeatureRow(iconVector: ImageVector, accent: Color, title: String, subtitle: String) = AccountInfoRow(iconVector, accent, title, subtitle)

@Composable
internal fun InvitePriceRow(length: String, hearts: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        // weight(1f) gives the length text all leftover width, which pushes the hearts text to the
        // row's end.
        Text(length, modifier = Modifier.weight(1f))
        // For hearts "50" this shows "50 ♥" in the primary colour.
        Text("$hearts ♥", color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
internal fun AccountHintRow(text: String) = Text(text, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
internal fun AccountNote(text: String) = Text(text, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.bodySmall)

@Composable
internal fun AccountField(state: MutableState<String>, label: String, tag: String, secret: Boolean = false) {
    // Each keystroke writes straight into the caller's holder, so the caller's remembered state is
    // the only copy of the text. secret only masks what is drawn through
    // PasswordVisualTransformation, not the stored value. The tag lets tests find the field.
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it }, label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag(tag),
    )
}

@Composable
private fun AccountResult(errorText: String?, successText: String?) {
    // Either text, both or neither may show; a null hides its line, and the test tags let tests
    // tell error from success.
    errorText?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp).testTag("account_error")) }
    successText?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp).testTag("account_success")) }
}

/** Email change: a code goes to the new address, then confirming it switches the account. */
@Composable
internal fun AccountEmailContent(container: AppContainer, user: UserDto, onUserUpdated: (UserDto) -> Unit) {
    val scope = rememberCoroutineScope()
    val isWorking = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val successText = remember { mutableStateOf<String?>(null) }
    // Seeded once from the current email, with null becoming an empty string; because of remember,
    // a later change to user.email does not reseed the draft.
    val draftEmail = remember { mutableStateOf(user.email.orEmpty()) }
    val pendingEmail = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    // Starts in Edit. Only requestEmailChange and ConfirmEmailChange receive this holder, so only
    // they can move the screen between stages.
    val stage = remember { mutableStateOf(AccountEmailStage.Edit) }
    // orEmpty keeps a null email from printing the word "null" after the label.
    AccountNote(t("Текущий: ", "Current: ") + user.email.orEmpty())
    when (stage.value) {
        AccountEmailStage.Edit -> {
            AccountField(draftEmail, ProfileSettingsL10n.email(), "account_email_input")
            // The button is enabled only while isWorking is false. The helper gets isWorking, both
            // texts, the draft, the pending holder and the stage to write its outcome into.
            Button(enabled = !isWorking.value, onClick = { scope.launch { requestEmailChange(isWorking, errorText, successText, container, draftEmail, pendingEmail, stage) } },
                modifier = Modifier.padding(16.dp).testTag("account_email_send")) { Text(t("Отправить код", "Send code")) }
        }
        AccountEmailStage.Confirm -> {
            // Shows the address the code was requested for; orEmpty prints nothing while it is
            // still null.
            AccountNote(pendingEmail.value.orEmpty())
            AccountField(code, t("Код", "Code"), "account_email_code")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(16.dp)) {
                // The confirm helper also gets user and onUserUpdated, so it can pass an updated
                // account up to the caller.
                Button(enabled = !isWorking.value, onClick = { scope.launch { ConfirmEmailChange(container, isWorking, errorText, successText, pendingEmail, draftEmail, code, onUserUpdated, user, stage) } },
                    modifier = Modifier.testTag("account_email_confirm")) { Text(t("Подтвердить", "Confirm")) }
                // Resend gets no stage holder, so it cannot move the screen back to Edit; it only
                // touches the busy flag, the texts and the email holders.
                OutlinedButton(enabled = !isWorking.value, onClick = { scope.launch { ResendEmailChangeCode(container, isWorking, errorText, successText, pendingEmail, draftEmail) } }) {
                    Text(t("Отправить снова", "Resend"))
                }
            }
        }
    }
    // Sits below both stages, so an error or success from either one stays visible after the stage
    // switches.
    AccountResult(errorText.value, successText.value)
}

/** Password change: a code to the account's email, then the new password with it. */
@Composable
internal fun AccountPasswordContent(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val isWorking = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val successText = remember { mutableStateOf<String?>(null) }
    // Starts in Idle. Only sendPasswordChangeCode and ConfirmPasswordChange receive this holder,
    // so only they can change the stage.
    val stage = remember { mutableStateOf(AccountPasswordStage.Idle) }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    AccountNote(ProfileSettingsL10n.changePasswordHint())
    when (stage.value) {
        AccountPasswordStage.Idle -> Button(enabled = !isWorking.value, onClick = { scope.launch { sendPasswordChangeCode(isWorking, errorText, successText, container, stage) } },
            modifier = Modifier.padding(16.dp).testTag("account_password_send")) { Text(t("Отправить код", "Send code")) }
        AccountPasswordStage.CodeSent -> {
            AccountField(code, t("Код", "Code"), "account_password_code")
            AccountField(newPassword, t("Новый пароль", "New password"), "account_password_new", secret = true)
            AccountField(confirmPassword, t("Повторите пароль", "Repeat password"), "account_password_repeat", secret = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(16.dp)) {
                // Enabled only when not busy and the two passwords are non-empty and equal.
                // "abc"/"abc" enables it, while "abc"/"abd" or ""/"" keep it disabled.
                Button(
                    enabled = !isWorking.value && newPassword.value.isNotEmpty() && newPassword.value == confirmPassword.value,
                    onClick = { scope.launch { ConfirmPasswordChange(container, isWorking, errorText, successText, code, newPassword, confirmPassword, stage) } },
                    modifier = Modifier.testTag("account_password_confirm"),
                ) { Text(t("Сменить", "Change")) }
                // Like the email resend, this gets no stage holder and so leaves the screen on the
                // code form.
                OutlinedButton(enabled = !isWorking.value, onClick = { scope.launch { resendPasswordChangeCode(isWorking, errorText, successText, container) } }) {
                    Text(t("Отправить снова", "Resend"))
                }
            }
        }
    }
    AccountResult(errorText.value, successText.value)
}

/** Two-factor: setup shows the secret for an authenticator app and enables with its code; disable takes a code. */
@Composable
internal fun AccountTwoFactorContent(container: AppContainer, user: UserDto, onUserUpdated: (UserDto) -> Unit) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val successText = remember { mutableStateOf<String?>(null) }
    val setup = remember { mutableStateOf<TwoFactorSetupResponse?>(null) }
    val setupCode = remember { mutableStateOf("") }
    val disableCode = remember { mutableStateOf("") }
    // The screen's own view of the flag, so it flips as soon as the server answers.
    val shownUser = remember { mutableStateOf(user) }
    // The two-factor helpers report through this wrapper rather than onUserUpdated, so the local
    // copy changes before the parent is told.
    val onUpdated: (UserDto) -> Unit = {
        shownUser.value = it
        // Turned off: the old setup, its code and an earlier error go with it.
        if (it.twoFactorEnabled != true) { setup.value = null; setupCode.value = ""; errorText.value = null }
        onUserUpdated(it)
    }
    // The flag is compared with true, so a null flag counts as disabled both here and in the
    // branch below.
    AccountNote(if (shownUser.value.twoFactorEnabled == true) ProfileL10n.enabled() else ProfileL10n.disabled())
    // Three branches: enabled shows the disable form; disabled with no setup offers to start
    // setup; disabled with a setup response asks for the authenticator code.
    if (shownUser.value.twoFactorEnabled == true) {
        AccountField(disableCode, t("Код", "Code"), "account_2fa_disable_code")
        // shownUser.value is read when the button is tapped, so the helper gets the user as
        // currently shown.
        Button(enabled = !isLoading.value, onClick = { scope.launch { disableTwoFactor(isLoading, container, disableCode, onUpdated, shownUser.value, successText, errorText) } },
            modifier = Modifier.padding(16.dp).testTag("account_2fa_disable")) { Text(t("Отключить", "Disable")) }
    } else if (setup.value == null) {
        Button(enabled = !isLoading.value, onClick = {
            scope.launch {
                isLoading.value = true
                // runCatching turns any thrown error into a failure. Success stores the response,
                // which moves the screen to the confirm branch on recomposition; failure shows its
                // message, and a null message shows nothing.
                runCatching { container.api.startTwoFactorSetup() }.onSuccess { setup.value = it }.onFailure { errorText.value = it.message }
                // Cleared after either outcome, so the button becomes usable again even after a
                // failure.
                isLoading.value = false
            }
        }, modifier = Modifier.padding(16.dp).testTag("account_2fa_setup"), content = ComposableSingletonsProfileAccountSecurityScreens.enableButtonText)
    } else {
        // The secret is shown as plain text for typing into the authenticator app; orEmpty covers
        // a null secret.
        AccountNote(setup.value?.secret.orEmpty())
        AccountField(setupCode, t("Код", "Code"), "account_2fa_code")
        Button(enabled = !isLoading.value, onClick = { scope.launch { confirmTwoFactorSetup(isLoading, container, setupCode, onUpdated, shownUser.value, successText, errorText) } },
            modifier = Modifier.padding(16.dp).testTag("account_2fa_confirm")) { Text(t("Подтвердить", "Confirm")) }
    }
    AccountResult(errorText.value, successText.value)
}

/** Web sign-in: approve a browser's QR value (scanned or typed in), list the web sessions, end one, set the timeout. */
@Composable
internal fun AccountWebSessionsContent(container: AppContainer, onShowNotice: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val isApproving = remember { mutableStateOf(false) }
    val isUpdatingPolicy = remember { mutableStateOf(false) }
    val sessions = remember { mutableStateOf(emptyList<WebBrowserSessionDto>()) }
    // Three is what the policy button shows until loadSessions, which gets this holder, replaces
    // it.
    val inactivityDays = remember { mutableIntStateOf(3) }
    // Empty until loaded, so the policy dialog lists no choices before then.
    val optionsDays = remember { mutableStateOf(emptyList<Int>()) }
    val showPolicyDialog = remember { mutableStateOf(false) }
    val revokeTarget = remember { mutableStateOf<WebBrowserSessionDto?>(null) }
    val showCodeEntry = remember { mutableStateOf(false) }
    val qrValue = remember { mutableStateOf("") }
    val scannerOpen = remember { mutableStateOf(false) }
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadSessions(isLoading, container, sessions, inactivityDays, optionsDays, onShowNotice) }
    if (scannerOpen.value) {
        // The scanner closes before approval starts, so a second scan result cannot arrive from
        // the same open scanner. The scanned value is trimmed like a typed one.
        WebQrScanner { scanned ->
            scannerOpen.value = false
            scope.launch { approveWebSession(isApproving, container, scanned.trim(), onShowNotice, isLoading, sessions, inactivityDays, optionsDays) }
        }
        AccountNote(t("Наведите камеру на QR-код в браузере.", "Point the camera at the QR code in the browser."))
        TextButton(onClick = { scannerOpen.value = false }, content = ComposableSingletonsProfileAccountSecurityScreens.scannerCancelButtonText)
    } else {
        // Scanning cannot be opened while an approval is running.
        TextButton(enabled = !isApproving.value, onClick = { scannerOpen.value = true }, modifier = Modifier.testTag("account_web_scan")) { Text(t("Сканировать QR-код", "Scan QR code")) }
    }
    if (showCodeEntry.value) {
        AccountField(qrValue, t("Код", "Code"), "account_web_code")
        // Enabled only when not approving and the typed value has a non-space character.
        Button(enabled = !isApproving.value && qrValue.value.isNotBlank(), onClick = {
            scope.launch { approveWebSession(isApproving, container, qrValue.value.trim(), onShowNotice, isLoading, sessions, inactivityDays, optionsDays); qrValue.value = "" }
        }, modifier = Modifier.padding(16.dp).testTag("account_web_approve")) { Text(t("Подтвердить вход", "Approve sign-in")) }
    } else {
        TextButton(onClick = { showCodeEntry.value = true }, modifier = Modifier.testTag("account_web_enter_code")) { ComposableSingletonsProfileAccountSecurityScreens.enterCodeText() }
    }
    // The label is followed by the current timeout, for example ": 3".
    TextButton(onClick = { showPolicyDialog.value = true }, modifier = Modifier.testTag("account_web_policy")) {
        ComposableSingletonsProfileAccountSecurityScreens.inactiveSessionTitle()
        Text(": ${inactivityDays.intValue}")
    }
    sessions.value.forEach { session ->
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).testTag("account_web_session_${session.deviceId}"), verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the deviceId when no user agent was recorded.
            Text(session.lastUserAgent ?: session.deviceId, modifier = Modifier.weight(1f))
            TextButton(onClick = { revokeTarget.value = session }, modifier = Modifier.testTag("account_web_revoke_${session.deviceId}"),
                content = ComposableSingletonsProfileAccountSecurityScreens.endSessionButtonText)
        }
    }
    // A non-null target both opens the dialog and names the session to end; dismissing it or
    // Cancel resets it to null.
    if (revokeTarget.value != null) {
        AlertDialog(
            onDismissRequest = { revokeTarget.value = null },
            title = ComposableSingletonsProfileAccountSecurityScreens.endSessionTitle,
            text = ComposableSingletonsProfileAccountSecurityScreens.browserSignOutText,
            confirmButton = {
                TextButton(onClick = { scope.launch { revokeWebSession(revokeTarget, container, isLoading, sessions, inactivityDays, optionsDays, onShowNotice) } },
                    modifier = Modifier.testTag("account_web_revoke_confirm"), content = ComposableSingletonsProfileAccountSecurityScreens.endSessionButtonText)
            },
            dismissButton = { TextButton(onClick = { revokeTarget.value = null }, content = ComposableSingletonsProfileAccountSecurityScreens.revokeCancelButtonText) },
        )
    }
    if (showPolicyDialog.value) {
        AlertDialog(
            onDismissRequest = { showPolicyDialog.value = false },
            title = ComposableSingletonsProfileAccountSecurityScreens.inactiveSessionTitle,
            text = {
                Column {
                    // Each option is a button, and the current one gets a bullet. With options [1,
                    // 3, 7] and 3 current, the buttons read "1", "• 3" and "7".
                    optionsDays.value.forEach { days ->
                        TextButton(enabled = !isUpdatingPolicy.value, onClick = {
                            scope.launch { updateSessionTimeout(isUpdatingPolicy, container, days, inactivityDays, optionsDays, showPolicyDialog, isLoading, sessions, onShowNotice) }
                        }) { Text(if (days == inactivityDays.intValue) "• $days" else "$days") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showPolicyDialog.value = false }, content = ComposableSingletonsProfileAccountSecurityScreens.closeButtonText) },
        )
    }
}
