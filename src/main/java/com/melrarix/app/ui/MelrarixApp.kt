/*
 * Root composable that builds the app container once per context and then shows either a
 * connection-mode picker or the session flow, depending on the stored startup mode. Once a mode is
 * set, keyed effects scope the chat and whisper stores to the current user and open or close both
 * sockets from the user and token. A further effect publishes a whisper bootstrap key after
 * sign-in. Session state then chooses among a spinner, the auth screen and the home screen.
 */
package com.melrarix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.session.StartupConnectionMode
import com.melrarix.app.feature.auth.AuthScreen
import com.melrarix.app.feature.auth.SessionViewModel
import com.melrarix.app.ui.connection.ConnectionModePickerScreen
import com.melrarix.app.ui.home.HomeScreen
import com.melrarix.app.ui.theme.MelrarixTheme

@Composable
fun MelrarixApp(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the context, so the container and its launch-mode reset are made only when the
    // context changes, not on every recomposition.
    val container = remember(context) {
        AppContainer.from(context).also { appContainer ->
            appContainer.sessionStore.resetLaunchMode()
        }
    }
    // A new mode recomposes this function and switches branches below; collection pauses while the
    // lifecycle is below its active state.
    val startupConnectionMode by container.sessionStore.startupConnectionModeFlow.collectAsStateWithLifecycle()

    Surface(
        modifier = modifier.fillMaxSize(),
    ) {
        if (startupConnectionMode == StartupConnectionMode.UNDECIDED) {
            // Runs once each time the picker branch enters composition and is cancelled when a
            // mode is chosen and the branch leaves.
            LaunchedEffect(Unit) {
                // Anon rooms are closed first, so closing the tunnel under them doesn't reopen them.
                container.anonSocket.disconnect()
                container.realtimeSocket.disconnect()
            }
            // Both flags are read on every recomposition of the picker branch.
            val hasReserveTransport = container.sessionStore.hasReserveTransport()
            val experimentalReserveTunnelAvailable = container.sessionStore.experimentalReserveTunnelAvailable()
            ConnectionModePickerScreen(
                hasReserveTransport = hasReserveTransport,
                experimentalReserveTunnelAvailable = experimentalReserveTunnelAvailable,
                onSelectMode = { selectedMode ->
                    container.sessionStore.selectStartupConnectionMode(selectedMode)
                },
            )
        } else {
            // The view model is kept by its owner, so returning from the picker to this branch
            // reuses the same instance and its state.
            val sessionViewModel: SessionViewModel = viewModel(
                factory = SessionViewModel.factory(container),
            )
            val sessionState by sessionViewModel.uiState.collectAsStateWithLifecycle()
            val currentUser = sessionState.user

            // Re-selects the mode whenever it changes while this branch is shown.
            LaunchedEffect(startupConnectionMode) {
                container.sessionStore.selectStartupConnectionMode(startupConnectionMode)
            }

            // Reruns whenever the user id, mode or token changes; the stores get a null id when
            // nobody is signed in.
            LaunchedEffect(currentUser?.id, startupConnectionMode, container.sessionStore.token) {
                container.chatCacheStore.setActiveUserId(currentUser?.id)
                container.whisperRoomStore.setActiveUserId(currentUser?.id)
                container.whisperMessageStore.setActiveUserId(currentUser?.id)
                // Example: user present with token "t" connects; no user with a blank token
                // disconnects; no user with a non-blank token does nothing.
                if (currentUser != null && container.sessionStore.token.isNullOrBlank().not()) {
                    // The realtime socket's connect restarts it itself when the mode, address or
                    // token changed. It isn't closed first: that would close the reserve tunnel
                    // under the REST calls the same change has just sent over it.
                    container.anonSocket.disconnect()
                    // The realtime socket is connected before the anon socket, the reverse of the
                    // shutdown order used elsewhere.
                    container.realtimeSocket.connect()
                    container.anonSocket.connect()
                } else if (container.sessionStore.token.isNullOrBlank()) {
                    // Signed out. (A token without a user is a session still being restored, whose
                    // check may be on its way over the reserve tunnel: that stays open.) Anon rooms
                    // are closed first, so closing the tunnel under them doesn't reopen them.
                    container.anonSocket.disconnect()
                    container.realtimeSocket.disconnect()
                }
            }

            // Keyed only on user id and token, so a mode change alone does not publish again.
            LaunchedEffect(currentUser?.id, container.sessionStore.token) {
                if (currentUser == null) {
                    return@LaunchedEffect
                }
                val userId = currentUser.id
                if (container.sessionStore.token.isNullOrBlank()) {
                    return@LaunchedEffect
                }
                // Failures are swallowed, and the publish is retried only when the user id or
                // token key changes.
                runCatching {
                    container.remoteWhisperBootstrapManager.ensureBootstrapKeyPublished(
                        userId = userId,
                        ensureServerMatch = true,
                    )
                }
            }

            when {
                // Checked before the user, so a session still being restored shows a spinner
                // rather than briefly showing the auth screen.
                sessionState.isBootstrapping -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }

                // Every auth action is forwarded straight to the view model, whose state change
                // then recomposes this branch.
                currentUser == null -> {
                    AuthScreen(
                        uiState = sessionState,
                        onLogin = sessionViewModel::login,
                        onRegister = sessionViewModel::register,
                        onLoginWithGoogle = sessionViewModel::loginWithGoogle,
                        onRequestPasswordReset = sessionViewModel::requestPasswordReset,
                        onConfirmPasswordReset = sessionViewModel::confirmPasswordReset,
                        onShowUiError = sessionViewModel::pushUiError,
                        onSubmitChallenge = sessionViewModel::submitChallengeCode,
                        onResendEmailVerification = sessionViewModel::resendEmailVerification,
                        onCancelChallenge = sessionViewModel::cancelChallenge,
                    )
                }

                else -> {
                    // Reached only when not bootstrapping and a user is present; the home screen
                    // gets the shared container directly.
                    HomeScreen(
                        appContainer = container,
                        currentUser = currentUser,
                        onLogout = sessionViewModel::logout,
                        onRefreshUser = sessionViewModel::refreshMeFromServer,
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun MelrarixAppPreview() {
    // Renders the whole app inside the theme, building the container from the preview's context.
    MelrarixTheme {
        MelrarixApp()
    }
}
