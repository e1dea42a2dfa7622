/*
 * Shows the account's contact code and a button that creates a code or replaces it. The shown
 * value starts from the user object and is swapped for the server's code when a fetch succeeds.
 * The button passes the shared loading flag and code holder to createContactCode, which runs in
 * this composition's scope.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserDto
import kotlinx.coroutines.launch

/** The contact code others use to send a contact request; a new one replaces the old. */
@Composable
internal fun AccountContactCodeContent(container: AppContainer, user: UserDto, onUserUpdated: (UserDto) -> Unit, onShowNotice: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    // Seeded from user.handshakeCode so a value shows before the fetch. A null value shows the
    // not-created text and labels the button "Create code".
    val code = remember { mutableStateOf(user.handshakeCode) }
    // Keyed on Unit, so it runs once each time the screen enters composition. A failed fetch is
    // ignored and leaves the seeded value in place.
    LaunchedEffect(Unit) { runCatching { container.api.handshakeCode() }.onSuccess { code.value = it.code } }
    Text(
        code.value ?: ProfileSettingsL10n.notCreated(),
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(16.dp).testTag("contact_code"),
    )
    // Disabled while isLoading is true. createContactCode receives that same holder along with the
    // code and the callbacks.
    Button(
        enabled = !isLoading.value,
        onClick = { scope.launch { createContactCode(isLoading, container, onUserUpdated, user, code, onShowNotice) } },
        modifier = Modifier.padding(horizontal = 16.dp).testTag("contact_code_create"),
    ) { Text(if (code.value == null) t("Создать код", "Create code") else t("Новый код", "New code")) }
}
