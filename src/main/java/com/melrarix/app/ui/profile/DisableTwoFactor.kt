/*
 * Turns two-factor protection off with the typed code, then updates the user from the server's
 * returned flag. It also sets success or error text, and isLoading covers the request.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.TwoFactorCodeRequest
import com.melrarix.app.core.model.UserDto

internal suspend fun disableTwoFactor(
  isLoading: MutableState<Boolean>,
  container: AppContainer,
  disableCode: MutableState<String>,
  onUserUpdated: (UserDto) -> Unit,
  user: UserDto,
  successText: MutableState<String?>,
  errorText: MutableState<String?>,
) {
  isLoading.value = true
  runCatching {
    // The user model is copied from the response rather than set to false, so the UI follows
    // whatever the server reports.
    container.api.disableTwoFactor(
      body = TwoFactorCodeRequest(code = disableCode.value.trim()),
    )
  }.onSuccess { response ->
    onUserUpdated(user.copy(twoFactorEnabled = response.twoFactorEnabled))
    // Reset only on success; a rejected code remains in the field.
    disableCode.value = ""
    successText.value =
      t(
        "Защита отключена.",
        "Protection disabled.",
      )
  }.onFailure {
    errorText.value = it.message ?: t("Не удалось отключить 2FA.", "Failed to disable 2FA.")
  }
  // Reached after both branches because runCatching does not rethrow.
  isLoading.value = false
}
