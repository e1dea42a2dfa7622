/*
 * Collects a display name, a username and an optional claim code, then saves them through the API
 * before letting the user continue. Field state is saved per user id. A keyed LaunchedEffect
 * re-validates the username each time the username, claim code or starting username changes. It
 * checks the format locally first, then a small in-memory cache, and only then asks the server
 * after a pause. The results feed canSubmit, which gates both the button and submit(). submit()
 * posts the trimmed values and then either calls onProfileSaved or maps the HTTP status to a
 * message. That message is shown in the same error slot the availability check uses.
 */
package com.melrarix.app.feature.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrarix.app.R
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.SetupProfileRequest
import com.melrarix.app.core.model.UserDto

import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * Needs a signed-in user. Fields start from user.profile when it exists and from empty strings
 * when it is null.
 */
@Composable
fun ProfileSetupScreen(
    container: AppContainer,
    user: UserDto,
    onProfileSaved: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The effect and submit() both capture this API and this scope. A launched save runs in the
    // composition's scope, so it is cancelled if the screen leaves composition.
    val api = container.api
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keying on user.id makes a different user start from their own profile values rather than a
    // restored state. The claim code has no key, so it survives a change of user.
    val name = rememberSaveable(user.id) { mutableStateOf(user.profile?.name.orEmpty()) }
    val username = rememberSaveable(user.id) { mutableStateOf(user.profile?.username.orEmpty()) }
    val claimCode = rememberSaveable { mutableStateOf("") }
    // Holds the username the profile already had. A username equal to it is accepted without a
    // server check, so keeping an existing username never needs an availability call.
    val originalUsername = rememberSaveable(user.id) { mutableStateOf(user.profile?.username.orEmpty()) }
    val usernameAvailable = rememberSaveable { mutableStateOf(UsernameAvailability.IDLE) }
    // Plain remember, not saveable, so an in-flight flag is not restored after the activity is
    // recreated.
    val saving = remember { mutableStateOf(false) }
    val saveError = rememberSaveable { mutableStateOf<String?>(null) }
    // Maps "username|claim" to the server's answer. It outlives recompositions but not recreation,
    // so going back to a name checked earlier in this session skips both the delay and the network
    // call.
    val availabilityCache = remember { mutableStateMapOf<String, Boolean>() }

    val trimmedName = name.value.trim()
    val trimmedUsername = username.value.trim()
    // An empty claim code becomes null rather than an empty string, so the server sees the claim
    // as absent. For example, " AbC " becomes "abc" and "   " becomes null.
    val trimmedClaim = claimCode.value.trim().lowercase(Locale.ROOT).ifBlank { null }
    // Example: "a" is too short, "Anna" fails the lowercase-only regex, and "anna.k_2" passes.
    // Spaces cannot reach this check, because the username field trims each edit.
    val usernameFormatValid = trimmedUsername.length >= 2 && UsernameRegex.matches(trimmedUsername)
    // A changed username also needs AVAILABLE. IDLE, CHECKING and UNAVAILABLE all block
    // submission.
    val canSubmit =
        trimmedName.isNotBlank() &&
            usernameFormatValid &&
            (trimmedUsername == originalUsername.value || usernameAvailable.value == UsernameAvailability.AVAILABLE)

    // Any change to a key cancels the running block and starts a new one. So while the user types,
    // only the last value survives the 700 ms delay and reaches the server. The block reads
    // trimmedUsername and trimmedClaim, which come from the same key values.
    LaunchedEffect(username.value, claimCode.value, originalUsername.value) {
        // Clearing first means editing any keyed field also removes a save error left by an
        // earlier submit.
        saveError.value = null
        val normalizedUsername = trimmedUsername
        // Fewer than two characters counts as not yet entered, so the status line returns to its
        // neutral hint instead of showing an error.
        if (normalizedUsername.isBlank() || normalizedUsername.length < 2) {
            usernameAvailable.value = UsernameAvailability.IDLE
            return@LaunchedEffect
        }
        if (!UsernameRegex.matches(normalizedUsername)) {
            usernameAvailable.value = UsernameAvailability.UNAVAILABLE
            saveError.value = "Ник: только строчные латиница, цифры, . и _"
            return@LaunchedEffect
        }
        // Checked after the format test, so an existing username that breaks the regex is still
        // reported as invalid.
        if (normalizedUsername == originalUsername.value) {
            usernameAvailable.value = UsernameAvailability.AVAILABLE
            return@LaunchedEffect
        }
        // The claim code is part of the key because the server's answer takes it into account.
        // "anna" without a claim is cached as "anna|", and with claim "abc" as "anna|abc".
        val cacheKey = "$normalizedUsername|${trimmedClaim.orEmpty()}"
        val cached = availabilityCache[cacheKey]
        if (cached != null) {
            usernameAvailable.value = if (cached) UsernameAvailability.AVAILABLE else UsernameAvailability.UNAVAILABLE
            if (!cached) saveError.value = "Ник занят, попробуйте другой"
            return@LaunchedEffect
        }
        // Setting CHECKING before the delay disables the button during the wait as well as during
        // the request.
        usernameAvailable.value = UsernameAvailability.CHECKING
        // Debounce typing before asking the server.
        delay(700)
        // runCatching would also catch the CancellationException thrown when a key change
        // interrupts delay or the request. It is rethrown below, so a superseded check neither
        // shows an error nor writes state.
        runCatching {
            val response = api.checkUsernameAvailability(normalizedUsername, trimmedClaim)
            usernameAvailable.value = if (response.available) UsernameAvailability.AVAILABLE else UsernameAvailability.UNAVAILABLE
            // Only successful answers are cached. A failed request can be retried by editing the
            // field again.
            availabilityCache[cacheKey] = response.available
            if (!response.available) saveError.value = "Ник занят, попробуйте другой"
        }.onFailure {
            if (it is CancellationException) throw it
            // A failed check counts as unavailable, so the user cannot submit a name the server
            // has not confirmed.
            usernameAvailable.value = UsernameAvailability.UNAVAILABLE
            saveError.value = "Ошибка проверки ника, попробуйте ещё раз"
        }
    }

    // A local function, so it reads the canSubmit and trimmed values of the composition that was
    // current when the button was clicked.
    fun submit() {
        // Guards against double taps as well as the disabled button. The saving flag is set
        // synchronously, before the coroutine starts, so a second call in the same frame returns
        // here.
        if (!canSubmit || saving.value) return
        saving.value = true
        saveError.value = null
        scope.launch {
            runCatching {
                api.setupProfile(
                    SetupProfileRequest(
                        name = trimmedName,
                        username = trimmedUsername,
                        claimCode = trimmedClaim,
                    ),
                )
            }.onSuccess {
                // Navigation is left to the caller. saving is still reset afterwards, in case this
                // screen stays composed.
                onProfileSaved()
            }.onFailure { error ->
                saveError.value = when ((error as? HttpException)?.code()) {
                    404 -> "Отсутствует endpoint setup на бекенде"
                    409 -> "Ник занят, попробуйте другой"
                    401, 403 -> "Сессия не авторизована, выполните вход еще раз"
                    else -> "Не удалось сохранить профиль, попробуйте ещё раз"
                }
            }
            // Runs after either outcome, which re-enables the button and hides the spinner.
            saving.value = false
        }
    }

    // The first Box paints the gradient behind everything. The Column is drawn on top of it.
    Box(modifier = modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.background,
                            MaterialTheme.colorScheme.surface,
                        ),
                    ),
                ),
        )

        // Modifier order matters here. imePadding comes before verticalScroll, so content under
        // the keyboard can be scrolled into view, and the padding is applied inside the clickable
        // area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                    focusManager.clearFocus(force = true)
                    keyboardController?.hide()
                }
                .padding(start = 18.dp, top = 32.dp, end = 18.dp, bottom = 18.dp),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Image(
                    painter = painterResource(id = R.drawable.melrarix_logo),
                    contentDescription = null,
                    modifier = Modifier.size(width = 146.dp, height = 68.dp),
                )
                Text(
                    text = "Заполните профиль",
                    style = TextStyle(
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                Text(
                    text = "Имя и ник нужны для продолжения",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
                )
            }

            Spacer(Modifier.height(14.dp))

            Text(
                text = "Профиль",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
            )

            // Shadow, background and border share one 26 dp shape, so the card's outline, fill and
            // shadow line up.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp)
                    .shadow(elevation = 6.dp, shape = RoundedCornerShape(26.dp))
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(26.dp))
                    .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.12f), RoundedCornerShape(26.dp)),
            ) {
                ProfileInputRow(
                    label = "Имя",
                    value = name.value,
                    onValueChange = { name.value = it },
                    icon = Icons.Rounded.AccountCircle,
                    iconColor = Color(0xFF3B82F6),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                    ),
                )
                HorizontalDivider(modifier = Modifier.padding(start = 56.dp, end = 18.dp))
                ProfileInputRow(
                    label = "Ник",
                    value = username.value,
                    onValueChange = { username.value = it.trim().take(30) },
                    icon = Icons.Rounded.AlternateEmail,
                    iconColor = Color(0xFF8B5CF6),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Next,
                    ),
                )
                HorizontalDivider(modifier = Modifier.padding(start = 56.dp, end = 18.dp))
                ProfileInputRow(
                    label = "Код активации ника (необязательно)",
                    value = claimCode.value,
                    onValueChange = { claimCode.value = it },
                    icon = Icons.Rounded.VpnKey,
                    iconColor = Color(0xFFEAB308),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Done,
                    ),
                )
                // This slot shows both availability errors and save errors. Whichever was written
                // last wins, and blank strings are not shown.
                saveError.value?.let {
                    if (it.isNotBlank()) {
                        HorizontalDivider(modifier = Modifier.padding(start = 56.dp, end = 18.dp))
                        Text(
                            text = it,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            color = MaterialTheme.colorScheme.error,
                            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // Reports the username check only. In the UNAVAILABLE state this line shows the taken
            // message even when the cause was format or network. The specific reason is shown in
            // the card above.
            Text(
                text = when (usernameAvailable.value) {
                    UsernameAvailability.CHECKING -> "Проверяем ник..."
                    UsernameAvailability.AVAILABLE -> "Ник свободен"
                    UsernameAvailability.UNAVAILABLE -> "Ник занят, попробуйте другой"
                    UsernameAvailability.IDLE -> "Ник можно менять раз в 14 дней. Только строчные латиница, цифры, . и _"
                },
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.dp),
                color = if (usernameAvailable.value == UsernameAvailability.UNAVAILABLE) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = TextStyle(fontSize = 13.sp),
            )

            Spacer(Modifier.height(14.dp))

            // Enabled by the same rules that submit() checks, with the extra saving guard.
            Button(
                onClick = ::submit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = canSubmit && !saving.value,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) {
                if (saving.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text("Продолжить", style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            }

            // Logout goes straight to the caller and does not check the saving state.
            TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsProfileSetupScreen.logoutLabel)
        }
    }
}

/**
 * One form row: a tinted circular icon and then a labelled single-line field that fills the
 * remaining width through weight(1f). The value is hoisted, so the caller's onValueChange decides
 * what is stored. The username row, for example, trims and caps its input.
 */
@Composable
private fun ProfileInputRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    icon: ImageVector,
    iconColor: Color,
    keyboardOptions: KeyboardOptions,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(iconColor.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = iconColor,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
            )
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                readOnly = false,
                textStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
                keyboardOptions = keyboardOptions,
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
        }
    }
}

/**
 * Anchored at both ends, so the whole username must be lowercase ASCII letters, digits, dots or
 * underscores. The two-character minimum is enforced separately.
 */
private val UsernameRegex = Regex("^[a-z0-9._]+$")
