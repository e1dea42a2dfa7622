/*
 * Shows the invite links of one group or channel and lets the user create, edit, copy and revoke
 * them. InviteLinksManagementScreen holds all the state, keyed on group.id: the link list, the
 * loading and saving flags and the open editor draft. It loads the list through container.api and
 * passes per-link callbacks down to the private card composables. The create card and each card's
 * edit button set editorState, which opens InviteLinkEditorDialog. Its save and each revoke patch
 * the list in place from the server's reply instead of reloading, with isSaving set around the
 * request.
 */
package com.melrarix.app.feature.chats

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.InviteLinkDto
import com.melrarix.app.core.model.InviteLinkUpsertRequestDto
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.ui.dialogs.MelrarixAlertDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Errors from loading, revoking and saving, and the copy result, all go out through onShowNotice;
 * the screen has no error UI of its own. Every remembered state uses group.id as its key, so
 * opening another group starts with an empty list, cleared flags and a closed editor instead of
 * the previous group's data.
 */
@Composable
fun InviteLinksManagementScreen(
    container: AppContainer,
    group: GroupDto,
    isChannel: Boolean,
    onBack: () -> Unit,
    onShowNotice: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val links = remember(group.id) { mutableStateOf<List<InviteLinkDto>>(emptyList()) }
    val isLoading = remember(group.id) { mutableStateOf(false) }
    // Set by revoke and by save while their request runs. While it is true, the create card, every
    // card's action buttons and both dialog buttons are disabled, and dismissing the dialog is
    // ignored.
    val isSaving = remember(group.id) { mutableStateOf(false) }
    // null means the dialog is closed. A draft whose inviteId is null means create; a draft with
    // an inviteId means editing that link.
    val editorState = remember(group.id) { mutableStateOf<InviteLinkEditorState?>(null) }

    // Replaces the whole list with the server's list. On failure the previous list stays and only
    // a notice is shown. isLoading is reset in finally, so the spinner clears after success,
    // failure or cancellation alike.
    suspend fun refresh() {
        isLoading.value = true
        try {
            links.value = container.api.inviteLinks(group.id).links
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            onShowNotice(ApiErrorParser.toMessage(error))
        } finally {
            isLoading.value = false
        }
    }

    // Runs on first composition and again whenever group.id changes. The change cancels the
    // running load first.
    LaunchedEffect(group.id) {
        refresh()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        InviteLinksTopBar(
            title = if (isChannel) {
                ChatsL10n.choose("Приглашения", "Invite links")
            } else {
                ChatsL10n.choose("Приглашения", "Invite links")
            },
            onBack = onBack
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The create card is always the first item, so it stays visible during the first load
            // and when there are no links.
            item {
                InviteLinkCreateCard(
                    isChannel = isChannel,
                    enabled = !isSaving.value,
                    onClick = { editorState.value = InviteLinkEditorState() }
                )
            }

            when {
                // The order of the cases matters. The spinner shows only while loading with
                // nothing to display. A reload with links already present keeps showing them.
                // Testing isEmpty first would flash the empty message during the first load.
                isLoading.value && links.value.isEmpty() -> item {
                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                // Reached once loading is over with an empty list, including after a failed first
                // load. The same message therefore covers both "none exist" and "could not load".
                links.value.isEmpty() -> item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f)
                    ) {
                        Text(
                            text = ChatsL10n.choose("Ссылок-приглашений пока нет.", "No invite links yet."),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(14.dp)
                        )
                    }
                }
                else -> items(links.value, key = { it.id }) { link ->
                    InviteLinkCard(
                        dto = link,
                        onCopy = {
                            val raw = link.url?.trim()?.takeIf { it.isNotEmpty() } ?: link.code?.trim().orEmpty()
                            if (raw.isEmpty()) {
                                // The copied text is the trimmed url if it is non-blank, otherwise
                                // the trimmed code. For example, url "  " and code " abc " copy
                                // "abc". If both are blank or null, nothing is copied and a
                                // failure notice is shown instead.
                                onShowNotice(ChatsL10n.choose("Не удалось скопировать ссылку.", "Failed to copy the invite link."))
                                // Leaves only the onCopy lambda, skipping the clipboard write and
                                // the success notice.
                                return@InviteLinkCard
                            }
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            clipboard?.setPrimaryClip(ClipData.newPlainText("invite_link", raw))
                            onShowNotice(ChatsL10n.choose("Ссылка приглашения скопирована.", "Invite link copied."))
                        },
                        onEdit = {
                            editorState.value = InviteLinkEditorState(
                                inviteId = link.id,
                                initialCode = link.code.orEmpty(),
                                initialLabel = link.label.orEmpty()
                            )
                        },
                        onRevoke = {
                            scope.launch {
                                // The card is updated from the link the server returns, matched by
                                // id, so it shows whatever revoked state the server reports
                                // without a reload. On failure the list is left unchanged and the
                                // error message is shown.
                                isSaving.value = true
                                runCatching { container.api.revokeInviteLink(group.id, link.id).link }
                                    .onSuccess { updated ->
                                        links.value = links.value.map { existing ->
                                            if (existing.id == updated.id) updated else existing
                                        }
                                    }
                                    .onFailure { onShowNotice(ApiErrorParser.toMessage(it)) }
                                // Cleared after both success and failure, which re-enables all the
                                // actions.
                                isSaving.value = false
                            }
                        },
                        enabled = !isSaving.value
                    )
                }
            }
        }
    }

    // The dialog is composed only while a draft exists. A dismissal request during a save is
    // dropped, so the dialog cannot close while its request is still pending.
    editorState.value?.let { state ->
        InviteLinkEditorDialog(
            state = state,
            isChannel = isChannel,
            isSaving = isSaving.value,
            onDismiss = { if (!isSaving.value) editorState.value = null },
            onSave = { draftState, code, label ->
                scope.launch {
                    isSaving.value = true
                    val failure = runCatching {
                        // Both fields are trimmed, and blank becomes null. For example, code "   "
                        // with label " VIP " sends code null and label "VIP". The dialog's hint
                        // says an empty code leads to an automatically generated link.
                        val request = InviteLinkUpsertRequestDto(
                            code = code.trim().ifBlank { null },
                            label = label.trim().ifBlank { null }
                        )
                        // Create or update is chosen by the draft's inviteId, not by what the user
                        // typed.
                        if (draftState.inviteId == null) {
                            container.api.createInviteLink(group.id, request).link
                        } else {
                            container.api.updateInviteLink(group.id, draftState.inviteId, request).link
                        }
                    }
                    // A created link is put at the front, so it appears right under the create
                    // card. An edited link replaces the entry with the same id and keeps its
                    // position. The editor closes only on success; after a failure it stays open
                    // with the typed values, so the user can retry.
                    failure.onSuccess { saved ->
                        val existing = links.value
                        links.value = if (draftState.inviteId == null) {
                            listOf(saved) + existing
                        } else {
                            existing.map { current -> if (current.id == saved.id) saved else current }
                        }
                        editorState.value = null
                    }.onFailure {
                        onShowNotice(ApiErrorParser.toMessage(it))
                    }
                    isSaving.value = false
                }
            }
        )
    }
}

/**
 * A back arrow and the title in one row, padded below the status bar.
 */
@Composable
private fun InviteLinksTopBar(
    title: String,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
        }
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold)
        )
    }
}

/**
 * Tapping anywhere on the card opens an empty create draft. The click is disabled while a write is
 * running.
 */
@Composable
private fun InviteLinkCreateCard(
    isChannel: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.58f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.42f))
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(42.dp).background(Color(0xFF54C7EF), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.Add, contentDescription = null, tint = Color.White)
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    text = ChatsL10n.choose("Новая ссылка-приглашение", "New invite link"),
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                Text(
                    text = ChatsL10n.choose("Создайте ссылку, чтобы приглашать участников.", "Create a link to invite people."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Renders one link: its label, or a generic title when the label is blank, then the optional code,
 * the join count or the revoked state, the optional url and the action row. A link counts as
 * revoked when revokedAt is non-blank. That switches the badge icon and color and the status line,
 * and it hides the revoke pill, while copy and edit stay available.
 */
@Composable
private fun InviteLinkCard(
    dto: InviteLinkDto,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
    onRevoke: () -> Unit,
    enabled: Boolean
) {
    val isRevoked = !dto.revokedAt.isNullOrBlank()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.58f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.42f))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(if (isRevoked) Color(0xFFFF3B30) else Color(0xFF34C759), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (isRevoked) Icons.Rounded.LinkOff else Icons.Rounded.Link,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = dto.label?.takeIf { it.isNotBlank() } ?: ChatsL10n.choose("Ссылка-приглашение", "Invite link"),
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                    )
                    // A blank or missing code leaves out its line instead of showing an empty one.
                    // The url below is handled the same way.
                    dto.code?.takeIf { it.isNotBlank() }?.let { code ->
                        Text(
                            text = code,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
                        )
                    }
                    Text(
                        text = if (isRevoked) {
                            ChatsL10n.choose("Отозвана", "Revoked")
                        } else {
                            ChatsL10n.choose("${dto.usesCount} переходов", "${dto.usesCount} joins")
                        },
                        color = if (isRevoked) Color(0xFFFF3B30) else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
                    )
                }
            }

            // The url is limited to two lines with an ellipsis, so a long link does not stretch
            // the card.
            dto.url?.takeIf { it.isNotBlank() }?.let { url ->
                Text(
                    text = url,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                InviteLinkIconAction(
                    vector = Icons.Rounded.ContentCopy,
                    color = Color(0xFF0A84FF),
                    enabled = enabled,
                    onClick = onCopy
                )
                InviteLinkIconAction(
                    vector = Icons.Rounded.Edit,
                    color = Color(0xFFFF9F0A),
                    enabled = enabled,
                    onClick = onEdit
                )
                // The weighted spacer takes up the remaining width, which pushes the revoke pill
                // to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                if (!isRevoked) {
                    InviteLinkPillAction(
                        vector = Icons.Rounded.LinkOff,
                        color = Color(0xFFFF3B30),
                        label = ChatsL10n.choose("Отозвать", "Revoke"),
                        enabled = enabled,
                        onClick = onRevoke
                    )
                }
            }
        }
    }
}

/**
 * A round 34dp button with a 14dp icon in the action color, on a background of the same color at
 * 12% alpha. When disabled it ignores taps but looks unchanged.
 */
@Composable
private fun InviteLinkIconAction(
    vector: ImageVector,
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .size(34.dp)
            .clickable(enabled = enabled, onClick = onClick),
        shape = CircleShape,
        color = color.copy(alpha = 0.12f)
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(imageVector = vector, contentDescription = null, tint = color, modifier = Modifier.size(14.dp))
        }
    }
}

/**
 * The 999dp corner radius is larger than half the pill's height, so both ends are fully rounded
 * whatever the label's length.
 */
@Composable
private fun InviteLinkPillAction(
    vector: ImageVector,
    color: Color,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(999.dp),
        color = color.copy(alpha = 0.12f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(imageVector = vector, contentDescription = null, tint = color, modifier = Modifier.size(14.dp))
            Text(text = label, color = color, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold))
        }
    }
}

/**
 * Collects the label and code for a draft. It hands them back untrimmed through onSave, together
 * with the original draft; trimming, blank handling and the create-or-update choice all happen in
 * the screen's save callback.
 */
@Composable
private fun InviteLinkEditorDialog(
    state: InviteLinkEditorState,
    isChannel: Boolean,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSave: (InviteLinkEditorState, String, String) -> Unit
) {
    // The fields start from the draft's values. Saveable state keeps typed text across
    // configuration changes, and the inviteId key resets the fields if the dialog is reused for a
    // different draft.
    val code = rememberSaveable(state.inviteId) { mutableStateOf(state.initialCode) }
    val label = rememberSaveable(state.inviteId) { mutableStateOf(state.initialLabel) }
    // Save and Cancel are both disabled while saving. Combined with the screen's guarded
    // onDismiss, this keeps the draft open until the request finishes.
    MelrarixAlertDialog(
        onDismiss = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(state, code.value, label.value) }, enabled = !isSaving) {
                Text(ChatsL10n.choose("Сохранить", "Save"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) {
                Text(ChatsL10n.choose("Отмена", "Cancel"))
            }
        },
        title = {
            Text(
                text = if (state.inviteId == null) {
                    // Only a new link's title depends on isChannel. Editing shows one title for
                    // both groups and channels.
                    if (isChannel) {
                        ChatsL10n.choose("Новая ссылка канала", "New channel invite link")
                    } else {
                        ChatsL10n.choose("Новая ссылка группы", "New group invite link")
                    }
                } else {
                    ChatsL10n.choose("Изменить ссылку", "Edit invite link")
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = label.value,
                    onValueChange = { label.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(ChatsL10n.choose("Название", "Name")) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors()
                )
                // The label field comes first in the form, but onSave receives the code before the
                // label.
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(ChatsL10n.choose("Код", "Code")) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors()
                )
                Text(
                    text = ChatsL10n.choose("Если код не указать, Melrarix сгенерирует ссылку автоматически.", "If you leave the code empty, Melrarix will generate the link automatically."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}
