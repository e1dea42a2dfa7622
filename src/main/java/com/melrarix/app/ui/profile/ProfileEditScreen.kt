/*
 * Provides a profile editing flow with an overview page and a page for editing a single field,
 * where the nullable route state chooses which page shows. Changing the avatar goes from the
 * system photo picker, through a temp file in the cache directory, to a multipart upload, and the
 * refreshed user then replaces the local copy. Saving a field goes through saveInlineField, and
 * its result comes back through the same onSaved path. currentUser is shared by both pages, so
 * edits show up at once without waiting for the caller to pass in a new user. Helper functions at
 * the end turn stored avatar paths into URLs, build the shareable profile link and do the file and
 * upload work.
 */
package com.melrarix.app.ui.profile

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UpdateProfileRequest
import com.melrarix.app.core.model.UserDto
import java.io.File
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Anchored at both ends, so the whole string must be one or more lowercase ASCII letters, digits,
 * dots or underscores; "ann_b.9" matches, but "Ann" and "" do not.
 */
internal val editUsernameRegex = "^[a-z0-9._]+$".toRegex()

/**
 * Holds all the state for the edit flow and hands callbacks to the two pages, so both pages read
 * and update the same currentUser and route.
 */
@Composable
fun ProfileEditScreen(
    container: AppContainer,
    user: UserDto,
    onBack: () -> Unit,
    onSaved: (UserDto) -> Unit,
    onShowNotice: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on user.id, so a user with a new id resets the local copy, while a new object for the
    // same id is ignored and local saves are kept.
    var currentUser by remember(user.id) { mutableStateOf(user) }
    // null means the overview page is showing, and a field value means that field's edit page is
    // open; rememberSaveable keeps the open page across configuration changes.
    var route by rememberSaveable { mutableStateOf<EditableProfileField?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Plain remember, so this flag starts again at false after recreation; it keeps a second
    // picker from being launched while an upload is running.
    var isUploadingAvatar by remember(user.id) { mutableStateOf(false) }
    // A null uri means the user closed the picker without choosing anything, so nothing happens.
    val pickAvatar = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The coroutine is tied to this composition's scope, so it stops if the screen leaves
        // composition during the upload.
        scope.launch {
            isUploadingAvatar = true
            try {
                // Reading the content resolver, copying the file and the network calls all run on
                // the IO dispatcher; only the state updates after this block run on the caller's
                // dispatcher.
                val updated = withContext(Dispatchers.IO) {
                    val sourceFileName = resolveProfileAvatarFileName(context, uri)
                    // The display name is used only to choose the temp file's extension; the
                    // upload itself always sends a fixed name.
                    val sourceFile = copyProfileAvatarToTempFile(context, uri, sourceFileName)
                    try {
                        // The whole image is read into memory before sending, and the temp file is
                        // deleted in finally whether the upload succeeds or throws.
                        uploadProfileAvatar(container, sourceFile.readBytes())
                    } finally {
                        sourceFile.delete()
                    }
                }
                // currentUser is updated before onSaved so this screen shows the new avatar even
                // if the caller does not pass a new user back.
                currentUser = updated
                onSaved(updated)
                onShowNotice(ProfileEditL10n.avatarUpdated())
            } catch (_: Exception) {
                // Any exception from resolving, copying, uploading or refreshing ends here as one
                // generic failure notice; the finally block still clears the spinner.
                onShowNotice(ProfileEditL10n.updateFailed())
            } finally {
                isUploadingAvatar = false
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        if (route == null) {
            ProfileEditRootScreen(
                user = currentUser,
                onBack = onBack,
                onFieldClick = { route = it },
                onCopyLink = {
                    onShowNotice(ProfileEditL10n.linkCopied())
                },
                onChangePhoto = {
                    if (!isUploadingAvatar) {
                        // Limits the picker to images; the guard above drops taps while an upload
                        // is in progress.
                        pickAvatar.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    }
                },
                uploadingAvatar = isUploadingAvatar,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // route is a delegated var, so it cannot be smart-cast inside this else branch; the
            // null check above is what makes !! hold. A successful save updates currentUser, goes
            // back to the overview and tells the caller, in that order.
            ProfileInlineFieldScreen(
                field = route!!,
                user = currentUser,
                container = container,
                onBack = { route = null },
                onSaved = { updatedUser ->
                    currentUser = updatedUser
                    route = null
                    onSaved(updatedUser)
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Stateless overview page that shows avatar, name, username, profile link, bio and links, and
 * reports every tap through the callbacks it is given.
 */
@Composable
private fun ProfileEditRootScreen(
    user: UserDto,
    onBack: () -> Unit,
    onFieldClick: (EditableProfileField) -> Unit,
    onCopyLink: () -> Unit,
    onChangePhoto: () -> Unit,
    uploadingAvatar: Boolean,
    modifier: Modifier = Modifier,
) {
    val profile = user.profile
    val shape = RoundedCornerShape(16.dp)
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val avatarUrl = resolveProfileEditImageUrl(profile?.avatar)
    // Uses the first non-blank value of name, then username, then the localized fallback; for
    // example, name "" with username "ann" shows "ann", and the placeholder letter is "A".
    val displayName = profile?.name?.takeIf { it.isNotBlank() }
        ?: profile?.username?.takeIf { it.isNotBlank() }
        ?: ProfileL10n.fallbackName()
    val username = profile?.username.orEmpty()
    // Built from the same user object, so the copied text always matches the text shown in the
    // link row.
    val copyLink = buildProfileEditCopyLink(user)

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        ProfileEditTopBar(
            title = ProfileEditL10n.title(),
            startLabel = null,
            endLabel = null,
            onBack = onBack,
            onEnd = null,
        )

        Spacer(Modifier.height(22.dp))

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(110.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // A null or blank URL shows the initial letter instead of an image.
                if (!avatarUrl.isNullOrBlank()) {
                    // Remembered per URL, so recomposition does not rebuild the request unless the
                    // avatar changes.
                    val request = remember(avatarUrl) {
                        ImageRequest.Builder(context)
                            .data(avatarUrl)
                            .crossfade(false)
                            .build()
                    }
                    // The loading and error slots are empty, so a failed load leaves only the
                    // circle's background color and does not show the initial letter.
                    SubcomposeAsyncImage(
                        model = request,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                        loading = { },
                        error = { },
                    )
                } else {
                    // The literal letter is used only when displayName is empty, because
                    // firstOrNull then returns null.
                    Text(
                        text = displayName.firstOrNull()?.toString()?.uppercase() ?: "K",
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
                // The spinner is drawn on top of the avatar or initial letter inside the same
                // circular box.
                if (uploadingAvatar) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 2.5.dp,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            Text(
                text = ProfileEditL10n.changePhoto(),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable(onClick = onChangePhoto),
            )
        }

        Spacer(Modifier.height(18.dp))

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.54f),
            tonalElevation = 0.dp,
        ) {
            Column {
                // The name row shows the raw name with no placeholder, so an empty name leaves the
                // value blank, unlike bio and links below.
                ProfileEditRow(
                    label = ProfileEditL10n.fieldName(),
                    value = user.profile?.name.orEmpty(),
                    onClick = { onFieldClick(EditableProfileField.Name) },
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 18.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
                )
                ProfileEditRow(
                    label = ProfileEditL10n.fieldUsername(),
                    value = username,
                    onClick = { onFieldClick(EditableProfileField.Username) },
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 18.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
                )
                // Copies to the clipboard first, and only then calls onCopyLink so the caller can
                // show its notice.
                ProfileStaticRow(
                    label = ProfileEditL10n.fieldProfileLink(),
                    value = copyLink,
                    icon = Icons.Rounded.ContentCopy,
                    onClick = {
                        clipboard.setText(AnnotatedString(copyLink))
                        onCopyLink()
                    },
                )
            }
        }

        Spacer(Modifier.height(22.dp))

        Text(
            text = ProfileEditL10n.sectionMainInfo(),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(12.dp))

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.54f),
            tonalElevation = 0.dp,
        ) {
            Column {
                // The placeholder flag comes from the raw bio, so a bio made only of spaces also
                // shows the placeholder text in the muted color.
                ProfileEditRow(
                    label = ProfileEditL10n.fieldBio(),
                    value = profile?.bio.orEmpty().ifBlank { ProfileEditL10n.fieldBioPlaceholder() },
                    placeholder = profile?.bio.isNullOrBlank(),
                    onClick = { onFieldClick(EditableProfileField.Bio) },
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 18.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
                )
                ProfileEditRow(
                    label = ProfileEditL10n.fieldLinks(),
                    value = profile?.link.orEmpty().ifBlank { ProfileEditL10n.fieldLinksPlaceholder() },
                    placeholder = profile?.link.isNullOrBlank(),
                    onClick = { onFieldClick(EditableProfileField.Link) },
                )
            }
        }

        Spacer(Modifier.height(130.dp))
    }
}

/**
 * Edit page for one field. Its state is keyed on field.name and user.id, so opening a different
 * field or user starts again from that user's stored value.
 */
@Composable
private fun ProfileInlineFieldScreen(
    field: EditableProfileField,
    user: UserDto,
    container: AppContainer,
    onBack: () -> Unit,
    onSaved: (UserDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps typed but unsaved text across configuration changes; the initial
    // value is read once from the profile field that matches.
    val valueState = rememberSaveable(field.name, user.id) {
        mutableStateOf(
            when (field) {
                EditableProfileField.Name -> user.profile?.name.orEmpty()
                EditableProfileField.Username -> user.profile?.username.orEmpty()
                EditableProfileField.Bio -> user.profile?.bio.orEmpty()
                EditableProfileField.Link -> user.profile?.link.orEmpty()
            },
        )
    }
    var value by valueState
    // Not saveable, so a save that is still running when the activity is recreated is not shown as
    // saving afterwards.
    val savingState = remember(field.name, user.id) { mutableStateOf(false) }
    var saving by savingState
    // The state holders themselves, not their values, are passed to saveInlineField so it can read
    // the current text and write saving and error from inside its coroutine.
    val errorState = rememberSaveable(field.name, user.id) { mutableStateOf<String?>(null) }
    var error by errorState

    val title = field.title()
    val ruleText = field.ruleDescription()
    // Character limits per field; they are enforced by onValueChange and shown in the counter
    // below.
    val maxLength = when (field) {
        EditableProfileField.Name -> 30
        EditableProfileField.Username -> 30
        EditableProfileField.Bio -> 160
        EditableProfileField.Link -> 120
    }

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // A null endLabel hides the save button while saving, so a second save cannot start until
        // the first one finishes.
        ProfileEditTopBar(
            title = title,
            startLabel = ProfileEditL10n.cancel(),
            endLabel = if (saving) null else ProfileEditL10n.save(),
            onBack = onBack,
            onEnd = {
                scope.launch { saveInlineField(field, user, container, onSaved, valueState, errorState, savingState) }
            },
        )

        Spacer(Modifier.height(26.dp))

        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(10.dp))

        // Bio has no rule text, so for Bio neither the text nor its spacer is added.
        ruleText?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(22.dp))
        }

        // An edit that would go past maxLength is rejected as a whole, not cut short; pasting 40
        // characters into an empty Name field (limit 30) leaves the field empty.
        OutlinedTextField(
            value = value,
            onValueChange = { next ->
                if (next.length <= maxLength) value = next
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.headlineMedium.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.Normal,
            ),
            trailingIcon = {
                if (value.isNotEmpty()) {
                    // Clearing sets the text to the empty string, which is within every limit, so
                    // it always works.
                    Icon(
                        imageVector = Icons.Rounded.Clear,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.clickable { value = "" },
                    )
                }
            },
            keyboardOptions = field.keyboardOptions(),
            singleLine = field != EditableProfileField.Bio,
            minLines = if (field == EditableProfileField.Bio) 5 else 1,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.58f),
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.58f),
                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.58f),
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent,
                errorBorderColor = Color.Transparent,
            ),
        )

        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            Spacer(Modifier.weight(1f))
            // Counts UTF-16 chars, the same unit the length check uses; for example, "Anna" in
            // Name shows "4/30".
            Text(
                text = "${value.length}/$maxLength",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The error text written by the save call shows only when it is not blank.
        if (!error.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = error.orEmpty(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        }

        // Shown below the form at the same time the save button is hidden.
        if (saving) {
            Spacer(Modifier.height(20.dp))
            CircularProgressIndicator()
        }
    }
}

/**
 * If startLabel is null, a round back-arrow button is drawn; otherwise a text capsule is drawn,
 * and both call onBack. The end button is drawn only when both endLabel and onEnd are not null.
 */
@Composable
private fun ProfileEditTopBar(
    title: String,
    startLabel: String?,
    endLabel: String?,
    onBack: () -> Unit,
    onEnd: (() -> Unit)?,
) {
    Box(Modifier.fillMaxWidth()) {
        if (startLabel == null) {
            Surface(
                modifier = Modifier.align(Alignment.CenterStart),
                shape = RoundedCornerShape(999.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.97f),
                tonalElevation = 0.dp,
                shadowElevation = 0.45.dp,
                onClick = onBack,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = ProfileEditL10n.back(),
                    modifier = Modifier.padding(12.dp).size(21.dp),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        } else {
            ProfileEditCapsuleTextButton(
                modifier = Modifier.align(Alignment.CenterStart),
                label = startLabel,
                onClick = onBack,
            )
        }

        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )

        // The overview page passes null for both, so it has no end button; the edit page hides the
        // button only by passing a null label.
        if (endLabel != null && onEnd != null) {
            ProfileEditCapsuleTextButton(
                modifier = Modifier.align(Alignment.CenterEnd),
                label = endLabel,
                onClick = onEnd,
            )
        }
    }
}

/**
 * Pill-shaped text button; the 999.dp corner radius is larger than half of any real height, so the
 * ends are always fully round.
 */
@Composable
private fun ProfileEditCapsuleTextButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.97f),
        tonalElevation = 0.dp,
        shadowElevation = 0.45.dp,
        onClick = onClick,
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 11.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Normal,
            )
        }
    }
}

/**
 * The whole row is clickable through the Surface. The label has a fixed width of 92.dp so the
 * values line up, and the value takes the remaining width, cut to one line with an ellipsis.
 */
@Composable
private fun ProfileEditRow(
    label: String,
    value: String,
    placeholder: Boolean = false,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.Transparent,
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.width(92.dp),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                color = if (placeholder) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.92f)
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            // The same back-arrow vector, turned by rotate180, is used as the trailing chevron.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = null,
                modifier = Modifier.size(16.dp).rotate180(),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Same layout as ProfileEditRow, but only the trailing icon reacts to taps; the row itself does
 * not.
 */
@Composable
private fun ProfileStaticRow(
    label: String,
    value: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(92.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.92f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(8.dp))
        // The click target is just the 22.dp icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .size(22.dp)
                .clickable(onClick = onClick),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * The edit page uses this both as the top bar title and as the large heading; the labels are the
 * same ones the overview rows use.
 */
private fun EditableProfileField.title(): String {
    return when (this) {
        EditableProfileField.Name -> ProfileEditL10n.fieldName()
        EditableProfileField.Username -> ProfileEditL10n.fieldUsername()
        EditableProfileField.Bio -> ProfileEditL10n.fieldBio()
        EditableProfileField.Link -> ProfileEditL10n.fieldLinks()
    }
}

/**
 * A null result tells the edit page to leave out the rule text block.
 */
private fun EditableProfileField.ruleDescription(): String? {
    return when (this) {
        EditableProfileField.Name -> ProfileEditL10n.nameRule()
        EditableProfileField.Username -> ProfileEditL10n.usernameRuleHint()
        EditableProfileField.Bio -> null
        EditableProfileField.Link -> ProfileEditL10n.linksRule()
    }
}

/**
 * Name capitalizes words, Username turns off capitalization and uses an ASCII keyboard, and Link
 * uses a URI keyboard; all three use Done.
 */
private fun EditableProfileField.keyboardOptions(): KeyboardOptions {
    return when (this) {
        EditableProfileField.Name -> KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Done,
        )

        EditableProfileField.Username -> KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
        )

        // Default IME action, so in the multi-line Bio field the Enter key can add line breaks
        // instead of closing the keyboard.
        EditableProfileField.Bio -> KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Default,
        )

        EditableProfileField.Link -> KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            keyboardType = KeyboardType.Uri,
            imeAction = ImeAction.Done,
        )
    }
}

// Turns the back arrow so it points forward in row chevrons.
private fun Modifier.rotate180(): Modifier {
    return this.then(Modifier.graphicsLayer { rotationZ = 180f })
}

/**
 * Trims the input; null or blank input gives null. Absolute http, https and data values are
 * returned as they are, and any other value is treated as a path on the API host.
 */
private fun resolveProfileEditImageUrl(raw: String?): String? {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return null
    if (
        value.startsWith("http://", ignoreCase = true) ||
        value.startsWith("https://", ignoreCase = true) ||
        value.startsWith("data:", ignoreCase = true)
    ) {
        return value
    }
    // A leading slash is added if missing, so "avatars/a.png" and "/avatars/a.png" both resolve to
    // the same path under the host root.
    return try {
        URI("https://api.app-host.example/").resolve(if (value.startsWith("/")) value else "/$value").toString()
    } catch (_: Exception) {
        value
    }
}

/**
 * A blank or missing username falls back to "user" plus the id; for example, id 42 gives a link
 * ending in "/user42".
 */
internal fun buildProfileEditCopyLink(user: UserDto): String {
    val username = user.profile?.username?.takeIf { it.isNotBlank() } ?: "user${user.id}"
    return "https://profile-link.example/$username"
}

/**
 * Sends the bytes as the multipart field "avatar" with a fixed file name and image/jpeg type. The
 * upload response is not read; the returned user comes from a separate me() call, so an error from
 * either call reaches the caller as an exception.
 */
internal suspend fun uploadProfileAvatar(
    container: AppContainer,
    jpeg: ByteArray,
): UserDto {
    val part = MultipartBody.Part.createFormData(
        "avatar",
        "profile-avatar.jpg",
        jpeg.toRequestBody("image/jpeg".toMediaTypeOrNull()),
    )
    container.api.uploadProfileAvatar(part)
    return container.api.me().user
}

/**
 * Asks the content provider for the display name. The query may return null, the column may be
 * missing, or the value may be blank, and in each of those cases the fixed fallback name is
 * returned.
 */
private fun resolveProfileAvatarFileName(context: Context, uri: Uri): String {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (cursor.moveToFirst() && column >= 0) {
            // This return leaves the whole function from inside the inline use block, and use
            // still closes the cursor.
            cursor.getString(column)?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        }
    }
    return "profile-avatar.jpg"
}

/**
 * The caller owns the returned file and must delete it; on failure the file is deleted here before
 * the exception is rethrown.
 */
@Throws(IOException::class)
private fun copyProfileAvatarToTempFile(context: Context, uri: Uri, fileName: String): File {
    // Takes the text after the last dot: "photo.png" gives "png", "a.tar.gz" gives "gz", and a
    // name with no dot gives "", which becomes null and then ".jpg".
    val safeExtension = fileName.substringAfterLast('.', "").takeIf { it.isNotBlank() }
    val suffix = safeExtension?.let { ".$it" } ?: ".jpg"
    // The file is created in the app cache directory with a unique name, so parallel uploads do
    // not overwrite each other.
    val file = File.createTempFile("melrarix-profile-avatar-", suffix, context.cacheDir)
    try {
        // openInputStream can return null, which is turned into an exception here; use closes the
        // stream only when it is not null.
        context.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IllegalArgumentException("Unable to open avatar stream")
            file.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    } catch (e: Exception) {
        // Removes the partly written or empty temp file so a failed copy leaves nothing behind in
        // the cache.
        file.delete()
        throw e
    }
    return file
}
