/*
 * Runs the sign-in session for the UI: a view model that turns user actions (login, registration,
 * Google sign-in, password reset, verification codes, logout) into API calls and publishes the
 * outcome as a single SessionUiState flow. Most actions follow one pattern: set loading, clear
 * messages, call the API inside runCatching, pass any auth response to handleAuthResponse, and
 * turn a thrown error into text through ApiErrorParser. handleAuthResponse either opens an email,
 * two-factor or device challenge, whose token submitChallengeCode later sends back with the user's
 * code, or stores the token and user in SessionStore. On construction it restores a stored session
 * and then checks it against the server.
 */
package com.melrarix.app.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.AuthChallenge
import com.melrarix.app.core.model.AuthChallengeType
import com.melrarix.app.core.model.AuthResponse
import com.melrarix.app.core.model.DeviceConfirmRequest
import com.melrarix.app.core.model.EmailResendRequest
import com.melrarix.app.core.model.EmailVerifyRequest
import com.melrarix.app.core.model.LoginRequest
import com.melrarix.app.core.model.OAuthGoogleRequest
import com.melrarix.app.core.model.PasswordResetConfirmRequest
import com.melrarix.app.core.model.PasswordResetRequest
import com.melrarix.app.core.model.RegisterRequest
import com.melrarix.app.core.model.TwoFactorLoginRequest
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.core.network.MelrarixApiService
import com.melrarix.app.core.session.SessionStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Writes the token and cached user into sessionStore, and reads the token back after network calls
 * to tell whether a logout happened while a request was in flight.
 */
class SessionViewModel(
    private val api: MelrarixApiService,
    private val sessionStore: SessionStore
) : ViewModel() {
    /**
     * State changes either copy the current state with update or replace it whole; setInfo and
     * setError each clear the other message.
     */
    private val _uiState = MutableStateFlow(SessionUiState())
    /**
     * Exposed as read-only, so only this class can change the state.
     */
    val uiState: StateFlow<SessionUiState> = _uiState

    /**
     * The cached-user part of the restore happens during construction; the server check runs later
     * in viewModelScope.
     */
    init {
        restoreSessionIfPossible()
    }

    /**
     * Clearing the old challenge first means a code entered afterwards can only go to a challenge
     * opened by this login's own response.
     */
    fun login(email: String, password: String) {
        viewModelScope.launch {
            updateLoading(true)
            clearMessages()
            clearChallenge()
            // Errors thrown inside handleAuthResponse, including a failed user fetch, also end up
            // here as the error message.
            runCatching {
                val response = api.login(LoginRequest(email = email.trim(), password = password))
                handleAuthResponse(response, "Failed to login")
            }.onFailure { t ->
                setError(ApiErrorParser.toMessage(t))
            }
            // Placed outside runCatching so loading is reset after both success and failure.
            updateLoading(false)
        }
    }

    fun register(email: String, password: String, referralCode: String?, usernameClaimCode: String?) {
        viewModelScope.launch {
            updateLoading(true)
            clearMessages()
            clearChallenge()
            runCatching {
                // Example: " ab12 " becomes "AB12", and a blank or all-space code becomes null.
                // The claim code is lowercased the same way, so " Neo " becomes "neo".
                val normalizedReferral = referralCode?.trim()?.uppercase()?.takeIf { it.isNotBlank() }
                val normalizedUsernameClaim = usernameClaimCode?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
                val response = api.register(
                    RegisterRequest(
                        email = email.trim(),
                        password = password,
                        referralCode = normalizedReferral,
                        usernameClaimCode = normalizedUsernameClaim
                    )
                )
                // Three outcomes. A verification flag plus a token opens an EMAIL challenge; an
                // accepted registration with no user only shows a message; anything else logs
                // straight in with the same credentials. If the flag is set but the token is
                // blank, the code falls through to the next branches.
                if (response.requiresEmailVerification == true && !response.emailVerificationToken.isNullOrBlank()) {
                    _uiState.update {
                        it.copy(
                            challenge = AuthChallenge(
                                type = AuthChallengeType.EMAIL,
                                token = response.emailVerificationToken
                            ),
                            info = response.message ?: "Email verification code sent.",
                            error = null
                        )
                    }
                } else if (response.registrationAccepted == true && response.user == null) {
                    // No token is stored on this path, so the user stays signed out.
                    _uiState.update {
                        it.copy(
                            info = response.message ?: "Registration request accepted.",
                            error = null
                        )
                    }
                } else {
                    // The login runs inside this coroutine, so the updateLoading(false) below
                    // only runs after that login finishes.
                    val loginResponse = api.login(LoginRequest(email = email.trim(), password = password))
                    handleAuthResponse(loginResponse, "Failed to login")
                }
            }.onFailure { t ->
                setError(ApiErrorParser.toMessage(t))
            }
            updateLoading(false)
        }
    }

    /**
     * Uses the same referral and claim-code normalisation as register; the idToken is sent as
     * given, without trimming.
     */
    fun loginWithGoogle(idToken: String, referralCode: String?, usernameClaimCode: String?) {
        viewModelScope.launch {
            updateLoading(true)
            clearMessages()
            clearChallenge()
            runCatching {
                val normalizedReferral = referralCode?.trim()?.uppercase()?.takeIf { it.isNotBlank() }
                val normalizedUsernameClaim = usernameClaimCode?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
                val response = api.oauthGoogle(
                    OAuthGoogleRequest(
                        idToken = idToken,
                        referralCode = normalizedReferral,
                        usernameClaimCode = normalizedUsernameClaim
                    )
                )
                handleAuthResponse(response, "Google sign-in failed")
            }.onFailure { t ->
                setError(ApiErrorParser.toMessage(t))
            }
            updateLoading(false)
        }
    }

    /**
     * A suspend function that runs in the caller's scope, not viewModelScope, and returns whether
     * the request succeeded. A blank email sets an error and returns false before loading is
     * touched.
     */
    suspend fun requestPasswordReset(email: String): Boolean {
        val normalizedEmail = email.trim()
        if (normalizedEmail.isBlank()) {
            setError("Укажи email для сброса пароля.")
            return false
        }
        updateLoading(true)
        clearMessages()
        // also runs after both onSuccess and onFailure, so loading is reset before isSuccess
        // becomes the result.
        return runCatching {
            api.requestPasswordReset(PasswordResetRequest(email = normalizedEmail))
        }.onSuccess { response ->
            setInfo(response.message ?: "Если аккаунт существует, мы отправили письмо с кодом.")
        }.onFailure { t ->
            setError(ApiErrorParser.toMessage(t))
        }.also {
            updateLoading(false)
        }.isSuccess
    }

    /**
     * The email and code are trimmed, but the new password is only checked for blankness and is
     * sent unchanged. For example, "   " is rejected.
     */
    suspend fun confirmPasswordReset(email: String, code: String, newPassword: String): Boolean {
        val normalizedEmail = email.trim()
        val normalizedCode = code.trim()
        if (normalizedEmail.isBlank() || normalizedCode.isBlank() || newPassword.isBlank()) {
            setError("Заполни email, код и новый пароль.")
            return false
        }
        updateLoading(true)
        clearMessages()
        return runCatching {
            api.confirmPasswordReset(
                PasswordResetConfirmRequest(
                    email = normalizedEmail,
                    code = normalizedCode,
                    newPassword = newPassword
                )
            )
        }.onSuccess {
            // The response body is not used; success always shows this fixed message.
            setInfo("Пароль обновлён. Теперь можно войти с новым паролем.")
        }.onFailure { t ->
            setError(ApiErrorParser.toMessage(t))
        }.also {
            updateLoading(false)
        }.isSuccess
    }

    /**
     * Refreshes the user without changing isLoading or isBootstrapping. If the response has no
     * user, the stored and shown user becomes null.
     */
    fun refreshMeFromServer() {
        viewModelScope.launch {
            runCatching {
                val response = api.me()
                // A logout while the request was out wins: without it, this answer would bring
                // the user back.
                if (sessionStore.token.isNullOrBlank()) return@launch
                sessionStore.cachedUser = response.user
                _uiState.update { it.copy(user = response.user, error = null) }
            }.onFailure { t -> setError(ApiErrorParser.toMessage(t)) }
        }
    }

    /**
     * Blank messages are ignored, so they cannot wipe out a message that is already shown.
     */
    fun pushUiError(message: String) {
        if (message.isBlank()) return
        setError(message)
    }

    /**
     * The challenge is read at call time. Nothing happens if there is none. A failed code leaves
     * the challenge in place for another try. Success clears it in handleAuthResponse, and the
     * response may also open a follow-up challenge, such as TWO_FACTOR after EMAIL.
     */
    fun submitChallengeCode(code: String) {
        val challenge = _uiState.value.challenge ?: return
        viewModelScope.launch {
            updateLoading(true)
            clearMessages()
            runCatching {
                // The when has no else branch, so each new AuthChallengeType value needs a branch
                // here.
                val response = when (challenge.type) {
                    AuthChallengeType.EMAIL -> api.confirmEmail(
                        EmailVerifyRequest(
                            emailVerificationToken = challenge.token,
                            code = code.trim()
                        )
                    )

                    AuthChallengeType.TWO_FACTOR -> api.confirmTwoFactor(
                        TwoFactorLoginRequest(
                            twoFactorToken = challenge.token,
                            code = code.trim()
                        )
                    )

                    AuthChallengeType.DEVICE -> api.confirmDevice(
                        DeviceConfirmRequest(
                            deviceVerificationToken = challenge.token,
                            code = code.trim()
                        )
                    )
                }
                handleAuthResponse(response, "Verification failed")
            }.onFailure { t ->
                setError(ApiErrorParser.toMessage(t))
            }
            updateLoading(false)
        }
    }

    /**
     * Only an EMAIL challenge can be resent; any other type returns silently. The existing token
     * is sent again and the challenge is not changed.
     */
    fun resendEmailVerification() {
        val challenge = _uiState.value.challenge ?: return
        if (challenge.type != AuthChallengeType.EMAIL) return

        viewModelScope.launch {
            updateLoading(true)
            clearMessages()
            runCatching {
                api.resendEmail(EmailResendRequest(emailVerificationToken = challenge.token))
                setInfo("Verification code was sent again.")
            }.onFailure { t ->
                setError(ApiErrorParser.toMessage(t))
            }
            updateLoading(false)
        }
    }

    /**
     * Local only: nothing is sent to the server, so the token issued for the challenge is simply
     * dropped.
     */
    fun cancelChallenge() {
        clearChallenge()
        clearMessages()
    }

    fun clearTransientMessages() {
        _uiState.update { it.copy(info = null, error = null) }
    }

    /**
     * Replacing the whole state drops the user, challenge, messages and loading together.
     * In-flight me() calls check the cleared token and discard their results.
     */
    fun logout() {
        sessionStore.clearSession()
        _uiState.value = SessionUiState(isBootstrapping = false)
    }

    /**
     * Without a token it just ends bootstrapping. With a token, it shows the cached user at once
     * if there is one, then fetches me(). Without a cached user, isBootstrapping stays true until
     * that call finishes.
     */
    private fun restoreSessionIfPossible() {
        val token = sessionStore.token
        if (token.isNullOrBlank()) {
            _uiState.update { it.copy(isBootstrapping = false) }
            return
        }

        sessionStore.cachedUser?.let { cached ->
            _uiState.update { it.copy(user = cached, isBootstrapping = false, error = null) }
        }

        viewModelScope.launch {
            runCatching {
                val response = api.me()
                if (sessionStore.token.isNullOrBlank()) return@launch
                sessionStore.cachedUser = response.user
                _uiState.update { it.copy(user = response.user, isBootstrapping = false, error = null) }
            }.onFailure { t ->
                // A rejected token drops the stored session; other errors keep it.
                val isAuthFailure = t is HttpException && t.code() in setOf(401, 403)
                if (isAuthFailure) {
                    sessionStore.clearSession()
                    _uiState.value = SessionUiState(isBootstrapping = false)
                } else {
                    _uiState.update {
                        it.copy(
                            isBootstrapping = false,
                            error = ApiErrorParser.toMessage(t)
                        )
                    }
                }
            }
        }
    }

    /**
     * Checks in a fixed order: email, then two-factor, then device verification, then the token.
     * Each challenge needs both the flag set to true and a non-blank token. Challenge branches
     * leave error as it is, because callers clear messages before calling.
     */
    private suspend fun handleAuthResponse(response: AuthResponse, fallbackError: String) {
        if (response.requiresEmailVerification == true && !response.emailVerificationToken.isNullOrBlank()) {
            _uiState.update {
                it.copy(
                    challenge = AuthChallenge(
                        type = AuthChallengeType.EMAIL,
                        token = response.emailVerificationToken
                    ),
                    info = "Enter the email verification code."
                )
            }
            return
        }

        if (response.requiresTwoFactor == true && !response.twoFactorToken.isNullOrBlank()) {
            _uiState.update {
                it.copy(
                    challenge = AuthChallenge(
                        type = AuthChallengeType.TWO_FACTOR,
                        token = response.twoFactorToken
                    ),
                    info = "Enter your 2FA code."
                )
            }
            return
        }

        if (response.requiresDeviceVerification == true && !response.deviceVerificationToken.isNullOrBlank()) {
            _uiState.update {
                it.copy(
                    challenge = AuthChallenge(
                        type = AuthChallengeType.DEVICE,
                        token = response.deviceVerificationToken
                    ),
                    info = "Enter the device verification code."
                )
            }
            return
        }

        // No token and no challenge counts as a failure; the server's message is preferred over
        // the fallback text.
        val token = response.token
        if (token.isNullOrBlank()) {
            setError(response.message ?: fallbackError)
            return
        }

        // Saved before the user fetch. If that fetch throws, the token stays stored while the
        // caller shows an error.
        sessionStore.token = token

        // The server may leave out the user; only then is it loaded with me().
        val user = response.user ?: fetchCurrentUserAfterAuth()
        sessionStore.cachedUser = user

        // Setting challenge to null ends any verification step. info becomes the server's message,
        // which may be null.
        _uiState.update {
            it.copy(
                user = user,
                challenge = null,
                info = response.message,
                error = null
            )
        }
    }

    // Up to three attempts, waiting a little longer after each failure.
    private suspend fun fetchCurrentUserAfterAuth(): UserDto? {
        var lastError: Throwable? = null
        // Waits 250 ms after the first failure and 500 ms after the second, with no wait after the
        // third, so at most 750 ms is spent waiting. A success returns at once, even if its user
        // is null.
        repeat(3) { attempt ->
            runCatching { api.me() }
                .onSuccess { return it.user }
                .onFailure { lastError = it }
            if (attempt < 2) {
                delay(250L * (attempt + 1))
            }
        }
        // Throws the last failure, so the caller's runCatching shows the real cause.
        throw lastError ?: IllegalStateException("Failed to load current user")
    }

    /**
     * Any action that sets loading also ends bootstrapping.
     */
    private fun updateLoading(value: Boolean) {
        _uiState.update { it.copy(isBootstrapping = false, isLoading = value) }
    }

    private fun clearMessages() {
        _uiState.update { it.copy(info = null, error = null) }
    }

    private fun clearChallenge() {
        _uiState.update { it.copy(challenge = null) }
    }

    private fun setInfo(message: String) {
        _uiState.update { it.copy(info = message, error = null) }
    }

    private fun setError(message: String) {
        _uiState.update { it.copy(info = null, error = message) }
    }

    companion object {
        /**
         * Always builds a SessionViewModel whatever modelClass is, so the unchecked cast holds
         * only when SessionViewModel is requested.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return SessionViewModel(
                        api = container.api,
                        sessionStore = container.sessionStore
                    ) as T
                }
            }
    }
}
