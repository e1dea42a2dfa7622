/*
 * Confirms two-factor setup with the code the user typed, then passes the server's returned
 * twoFactorEnabled flag to onUserUpdated. Either success or error text is set, and isLoading marks
 * the call.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.TwoFactorCodeRequest
import com.melrarix.app.core.model.UserDto

internal suspend fun confirmTwoFactorSetup(
  isLoading: MutableState<Boolean>,
  container: AppContainer,
  setupCode: MutableState<String>,
  onUserUpdated: (UserDto) -> Unit,
  user: UserDto,
  successText: MutableState<String?>,
  errorText: MutableState<String?>,
) {
  isLoading.value = true
  runCatching {
    // Only leading and trailing whitespace is removed from the code before it is sent.
    container.api.confirmTwoFactorSetup(
      body = TwoFactorCodeRequest(code = setupCode.value.trim()),
    )
  }.onSuccess { response ->
    onUserUpdated(user.copy(twoFactorEnabled = response.twoFactorEnabled))
    // Cleared only on success, so after a failure the typed code stays in place for correction.
    setupCode.value = ""
    successText.value =
      t(
        "Защита включена.",
        "Protection enabled.",
      )
  }.onFailure {
    // The fixed fallback text is used only when the exception has no message.
    errorText.value = it.message ?: t("Не удалось включить 2FA.", "Failed to enable 2FA.")
  }
  // runCatching captures any failure, so this line runs after either outcome.
  isLoading.value = false
}
