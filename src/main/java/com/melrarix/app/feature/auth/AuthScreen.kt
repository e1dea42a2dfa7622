/*
 * Draws one scrolling column that shows either the pending code challenge from uiState or the
 * login/registration form, followed by a progress spinner and uiState's error and info lines.
 * Typed input lives in saveable local state, and each action is passed to the caller's callbacks.
 * Blank or mismatched input is reported through onShowUiError and is never sent. The password
 * reset is a two-step dialog, REQUEST and then code entry. Its MutableState holders are passed to
 * runPasswordResetRequest and runPasswordResetConfirm, which can read and change them.
 */
package com.melrarix.app.feature.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.melrarix.app.R
import com.melrarix.app.core.model.AuthChallenge
import com.melrarix.app.core.model.AuthChallengeType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sign-in screen: log in or register with email, Google sign-in, password reset, and the
 * email / 2FA / new-device code a sign-in may ask for. All work happens in SessionViewModel; this
 * screen only collects input and shows uiState's info and error.
 */
@Composable
fun AuthScreen(
    uiState: SessionUiState,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String?, String?) -> Unit,
    onLoginWithGoogle: (String, String?, String?) -> Unit,
    onRequestPasswordReset: suspend (String) -> Boolean,
    onConfirmPasswordReset: suspend (String, String, String) -> Boolean,
    onShowUiError: (String) -> Unit,
    onSubmitChallenge: (String) -> Unit,
    onResendEmailVerification: () -> Unit,
    onCancelChallenge: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tied to this composition, so a reset coroutine launched from the dialog is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // The focus manager and keyboard controller are composition locals, so they are read here and
    // not inside the launched coroutine. They are only passed on to runPasswordResetConfirm.
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // rememberSaveable keeps the mode and typed values across configuration changes. The form
    // starts in LOGIN mode with every field empty.
    var mode by rememberSaveable { mutableStateOf(AuthMode.LOGIN) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var referralCode by rememberSaveable { mutableStateOf("") }
    var usernameClaimCode by rememberSaveable { mutableStateOf("") }
    // Holds the code typed for the current challenge. It is emptied on submit and on cancel, so
    // the next challenge starts blank.
    var challengeCode by rememberSaveable { mutableStateOf("") }

    // These are kept as MutableState holders rather than delegated vars, because the holders
    // themselves go to the reset helpers and to the MutableState overload of AuthField, which
    // write through them.
    val showPasswordResetDialog = rememberSaveable { mutableStateOf(false) }
    val passwordResetStep = rememberSaveable { mutableStateOf(PasswordResetStep.REQUEST) }
    val resetEmail = rememberSaveable { mutableStateOf("") }
    val resetCode = rememberSaveable { mutableStateOf("") }
    val resetNewPassword = rememberSaveable { mutableStateOf("") }
    val resetRepeatPassword = rememberSaveable { mutableStateOf("") }

    // Both modes' forgot-password buttons use this. It always restarts at the REQUEST step but
    // leaves any earlier reset code and new-password text in place.
    val openPasswordReset = {
        // The reset starts from the address already typed in the form.
        resetEmail.value = email.trim()
        passwordResetStep.value = PasswordResetStep.REQUEST
        showPasswordResetDialog.value = true
    }

    // imePadding together with verticalScroll lets the lower fields and buttons be scrolled above
    // the soft keyboard while typing.
    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null contentDescription marks the logo as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(id = R.drawable.melrarix_logo),
            contentDescription = null,
            modifier = Modifier.size(width = 146.dp, height = 68.dp),
        )

        // Copied into a local val so it smart-casts to non-null. While a challenge is pending, it
        // replaces the whole login form.
        val challenge = uiState.challenge
        if (challenge != null) {
            ChallengeForm(
                challenge = challenge,
                code = challengeCode,
                onCodeChange = { challengeCode = it },
                isLoading = uiState.isLoading,
                onSubmit = {
                    if (challengeCode.isBlank()) {
                        // A blank code never reaches onSubmitChallenge. The message goes through
                        // onShowUiError rather than through local state.
                        onShowUiError("Введите код.")
                    } else {
                        // The code is sent exactly as typed, without trimming. The field is
                        // cleared at once, before the outcome is known, so a rejected code has to
                        // be typed again.
                        onSubmitChallenge(challengeCode)
                        challengeCode = ""
                    }
                },
                onResend = onResendEmailVerification,
                onCancel = {
                    challengeCode = ""
                    onCancelChallenge()
                },
            )
        } else {
            Text(
                text = if (mode == AuthMode.LOGIN) "Вход" else "Регистрация",
                style = MaterialTheme.typography.headlineLarge,
            )
            AuthField(value = email, onValueChange = { email = it }, label = "Email", tag = "auth_email", keyboardType = KeyboardType.Email)
            AuthField(
                value = password,
                onValueChange = { password = it },
                label = "Пароль",
                tag = "auth_password",
                keyboardType = KeyboardType.Password,
                isSecret = true,
            )
            // These fields appear only when registering. Their values stay in saved state after
            // switching back to login, but the login paths never send them.
            if (mode == AuthMode.REGISTER) {
                AuthField(
                    value = referralCode,
                    onValueChange = { referralCode = it },
                    label = "Реферальный код (необязательно)",
                    tag = "auth_referral",
                )
                AuthField(
                    value = usernameClaimCode,
                    onValueChange = { usernameClaimCode = it },
                    label = "Код активации ника (необязательно)",
                    tag = "auth_username_claim",
                )
            }
            // Disabled while uiState.isLoading, so a second submit cannot start during a request.
            // Email and password are passed untrimmed, and the optional codes go as typed, so an
            // untouched optional field arrives as an empty string rather than null.
            Button(
                onClick = {
                    if (email.isBlank() || password.isBlank()) {
                        onShowUiError("Укажи email и пароль.")
                    } else if (mode == AuthMode.LOGIN) {
                        onLogin(email, password)
                    } else {
                        onRegister(email, password, referralCode, usernameClaimCode)
                    }
                },
                enabled = !uiState.isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("auth_submit"),
            ) {
                Text(if (mode == AuthMode.LOGIN) "Войти" else "Создать аккаунт")
            }
            // The Google id token is requested from GoogleSignInService with the typed email. A
            // null token stops here with an error. In LOGIN mode the referral and claim codes are
            // sent as null, even if they were typed earlier.
            OutlinedButton(
                onClick = {
                    val idToken = GoogleSignInService.requestIdToken(email)
                    if (idToken == null) {
                        onShowUiError("Укажи email Google-аккаунта.")
                    } else if (mode == AuthMode.LOGIN) {
                        onLoginWithGoogle(idToken, null, null)
                    } else {
                        onLoginWithGoogle(idToken, referralCode, usernameClaimCode)
                    }
                },
                enabled = !uiState.isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("auth_google"),
            ) {
                Text("Войти через Google")
            }
            // Switching mode only changes which fields and buttons show; email and password are
            // kept. Both branches keep a forgot-password button under the same test tag, with its
            // label taken from ComposableSingletonsAuthScreen.
            if (mode == AuthMode.LOGIN) {
                TextButton(
                    onClick = { mode = AuthMode.REGISTER },
                    modifier = Modifier.testTag("auth_mode_register"),
                    content = ComposableSingletonsAuthScreen.registerLabel,
                )
                TextButton(
                    onClick = openPasswordReset,
                    modifier = Modifier.testTag("auth_forgot_password"),
                    content = ComposableSingletonsAuthScreen.forgotPasswordLabel,
                )
            } else {
                TextButton(
                    onClick = { mode = AuthMode.LOGIN },
                    modifier = Modifier.testTag("auth_mode_login"),
                    content = ComposableSingletonsAuthScreen.hasAccountLabel,
                )
                TextButton(
                    onClick = openPasswordReset,
                    modifier = Modifier.testTag("auth_forgot_password"),
                    content = ComposableSingletonsAuthScreen.registerModeForgotPasswordLabel,
                )
            }
        }

        // Drawn below either the challenge or the form, so progress is visible in both.
        if (uiState.isLoading) {
            CircularProgressIndicator(modifier = Modifier.testTag("auth_loading"))
        }
        // These are drawn last in the column, under the spinner, so errors and info follow
        // whichever form is shown.
        Messages(uiState)
    }

    // The dialog is drawn outside the Column, as its own window over the screen. requestStep is
    // recomputed on each recomposition, so the fields and the button switch as soon as
    // passwordResetStep changes.
    if (showPasswordResetDialog.value) {
        val requestStep = passwordResetStep.value == PasswordResetStep.REQUEST
        // Tapping outside or pressing Back closes the dialog and resets the step to REQUEST. The
        // typed email, code and passwords are kept.
        AlertDialog(
            onDismissRequest = {
                showPasswordResetDialog.value = false
                passwordResetStep.value = PasswordResetStep.REQUEST
            },
            title = { Text("Сброс пароля") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Uses the MutableState overload, so typing writes straight into resetEmail,
                    // the same holder handed to runPasswordResetRequest.
                    AuthField(resetEmail, label = "Email", tag = "reset_email", keyboardType = KeyboardType.Email)
                    // The code and new-password fields show only once passwordResetStep is past
                    // REQUEST. The step holder goes to both helpers, and this code itself only
                    // sets it back to REQUEST on cancel.
                    if (!requestStep) {
                        AuthField(resetCode, label = "Код из письма", tag = "reset_code", keyboardType = KeyboardType.Number)
                        AuthField(resetNewPassword, label = "Новый пароль", tag = "reset_new_password", isSecret = true)
                        AuthField(resetRepeatPassword, label = "Повторите пароль", tag = "reset_repeat_password", isSecret = true)
                    }
                    // The dialog covers the screen's own messages, so it repeats them.
                    Messages(uiState)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (requestStep) {
                            // Gets the request callback, the email holder and the step holder. It
                            // runs on the composition scope and is cancelled if the screen leaves
                            // composition.
                            scope.launch {
                                runPasswordResetRequest(onRequestPasswordReset, resetEmail, passwordResetStep)
                            }
                        } else if (resetNewPassword.value != resetRepeatPassword.value) {
                            // The repeat check runs locally, before any call. Only an exact match
                            // of the two strings goes on to the confirm step.
                            onShowUiError("Пароли не совпадают.")
                        } else {
                            // Main explicitly: after the request it clears focus and hides the keyboard,
                            // which a UI test's unconfined effect dispatcher would do on OkHttp's thread.
                            scope.launch(Dispatchers.Main) {
                                // Receives every reset holder, including both password fields and
                                // the dialog flag, so the helper can read and update the dialog's
                                // whole state around the call.
                                runPasswordResetConfirm(
                                    onPasswordResetConfirm = onConfirmPasswordReset,
                                    focusManager = focusManager,
                                    keyboard = keyboard,
                                    resetEmail = resetEmail,
                                    resetCode = resetCode,
                                    resetNewPassword = resetNewPassword,
                                    showPasswordResetDialog = showPasswordResetDialog,
                                    passwordResetStep = passwordResetStep,
                                    resetRepeatPassword = resetRepeatPassword,
                                )
                            }
                        }
                    },
                    enabled = !uiState.isLoading,
                    modifier = Modifier.testTag("reset_submit"),
                ) {
                    // The label follows the step: first send the code, then change the password.
                    Text(if (requestStep) "Отправить код" else "Сменить пароль")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showPasswordResetDialog.value = false
                        passwordResetStep.value = PasswordResetStep.REQUEST
                    },
                    modifier = Modifier.testTag("reset_cancel"),
                ) {
                    // Cancel does the same as onDismissRequest, so the next opening starts again
                    // at REQUEST.
                    Text("Отмена")
                }
            },
        )
    }
}

/**
 * Emits its texts, field and buttons straight into the caller's Column, so the parent's 12 dp
 * spacing and centering apply to them. It keeps no state; the code lives in AuthScreen's
 * challengeCode.
 */
@Composable
private fun ChallengeForm(
    challenge: AuthChallenge,
    code: String,
    onCodeChange: (String) -> Unit,
    isLoading: Boolean,
    onSubmit: () -> Unit,
    onResend: () -> Unit,
    onCancel: () -> Unit,
) {
    // An exhaustive when with no else branch, so a new AuthChallengeType fails to compile here
    // until it is given a title and a hint.
    val (title, hint) = when (challenge.type) {
        AuthChallengeType.EMAIL -> "Подтвердите email" to "Мы отправили код на вашу почту."
        AuthChallengeType.TWO_FACTOR -> "Двухфакторная защита" to "Введите код из приложения-аутентификатора."
        AuthChallengeType.DEVICE -> "Новое устройство" to "Мы отправили код подтверждения входа на вашу почту."
    }
    Text(text = title, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.testTag("auth_challenge_title"))
    Text(text = hint, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Shows a numeric keyboard for all three challenge kinds, the authenticator code included.
    AuthField(value = code, onValueChange = onCodeChange, label = "Код", tag = "auth_challenge_code", keyboardType = KeyboardType.Number)
    Button(
        onClick = onSubmit,
        enabled = !isLoading,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("auth_challenge_submit"),
    ) {
        Text("Подтвердить")
    }
    // Only email codes can be sent again; SessionViewModel ignores a resend for the others.
    if (challenge.type == AuthChallengeType.EMAIL) {
        TextButton(
            onClick = onResend,
            enabled = !isLoading,
            modifier = Modifier.testTag("auth_challenge_resend"),
            content = ComposableSingletonsAuthScreen.resendCodeLabel,
        )
    }
    // Cancel stays enabled while loading, unlike submit and resend, so the user can always leave a
    // challenge.
    TextButton(onClick = onCancel, modifier = Modifier.testTag("auth_challenge_cancel")) {
        Text("Отмена")
    }
}

/**
 * The error is drawn above the info, and both can show at once. A null or blank string draws
 * nothing.
 */
@Composable
private fun Messages(uiState: SessionUiState) {
    uiState.error?.takeIf { it.isNotBlank() }?.let {
        Text(text = it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("auth_error"))
    }
    uiState.info?.takeIf { it.isNotBlank() }?.let {
        Text(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.testTag("auth_info"))
    }
}

/**
 * isSecret replaces keyboardType with Password and masks the text. Autocorrect is off for every
 * field, so the keyboard does not alter emails and codes.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isSecret: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isSecret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isSecret) KeyboardType.Password else keyboardType,
            autoCorrectEnabled = false,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
    )
}

/**
 * Adapter for the reset dialog. It reads and writes a MutableState holder directly, so each dialog
 * field needs no separate value and callback.
 */
@Composable
private fun AuthField(
    state: MutableState<String>,
    label: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isSecret: Boolean = false,
) {
    AuthField(
        value = state.value,
        onValueChange = { state.value = it },
        label = label,
        tag = tag,
        keyboardType = keyboardType,
        isSecret = isSecret,
    )
}
