/*
 * Shows the administration screen of one group, and swaps its body by the GroupAdminRoute held in
 * route. Root holds the editable settings, the navigation rows and the delete entry. Permissions
 * edits slow mode. Admins, Requests, Members and Blacklist share one member list, with an action
 * button that depends on the route. Invites replaces the whole screen with
 * InviteLinksManagementScreen. Clicks launch suspend helpers on the screen's scope, and failures
 * reach the user through localNotice, shown as a line under the header or, on the links route, as
 * a toast.
 */
package com.melrarix.app.feature.chats

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CreateGroupInviteRequestDto
import com.melrarix.app.core.model.GroupAdminPermissionsDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupMemberDto
import com.melrarix.app.core.model.GroupPermissionsDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.GroupProfileDto
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.ui.dialogs.MelrarixAlertDialog
import kotlinx.coroutines.launch

/**
 * Administration of a group or discussion chat: settings, visibility, invite links, admins,
 * join requests, members and blacklist, one GroupAdminRoute at a time, plus deleting the group.
 */
@Composable
fun GroupAdminScreen(
    container: AppContainer,
    chat: GroupDto,
    onBack: () -> Unit,
    onDeleteChannel: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onOpenChat: ((GroupDto) -> Unit)? = null,
) {
    // Scope for every network call started from a click. Compose cancels it when the screen leaves
    // composition, so pending loads and saves stop with it.
    val scope = rememberCoroutineScope()
    // Every state below is keyed on chat.id. Opening another chat starts from fresh values, while
    // a new chat object with the same id keeps the current ones. The screen opens on Root.
    val route = remember(chat.id) { mutableStateOf(GroupAdminRoute.Root) }
    // Local copy of the group that the helpers update. The chat argument only seeds it.
    val groupState = remember(chat.id) { mutableStateOf(chat) }
    // Starts null and is only handed to the settings save and avatar upload helpers.
    val groupProfile = remember(chat.id) { mutableStateOf<GroupProfileDto?>(null) }
    // Message line for this screen; an empty string means nothing is shown.
    val localNotice = remember(chat.id) { mutableStateOf("") }
    // The one sink for errors and confirmations, passed to helpers and dialogs alike.
    val onShowNotice: (String) -> Unit = { localNotice.value = it }
    // Editable copies of the name, handle and description. Null fields start as empty text, and
    // edits stay local until Save.
    val name = remember(chat.id) { mutableStateOf(chat.name.orEmpty()) }
    val username = remember(chat.id) { mutableStateOf(chat.username.orEmpty()) }
    val description = remember(chat.id) { mutableStateOf(chat.description.orEmpty()) }
    // True only for visibility "PUBLIC" in any letter case; any other value leaves the switch off.
    val isPublic = remember(chat.id) { mutableStateOf(chat.visibility.equals("PUBLIC", ignoreCase = true)) }
    // Passed to the saving helpers. While it is true, the public switch, the permissions Save and
    // the member action buttons are disabled.
    val isSaving = remember(chat.id) { mutableStateOf(false) }
    val isLoading = remember(chat.id) { mutableStateOf(false) }
    // One list shared by the Admins, Requests, Members and Blacklist routes. It is emptied on
    // every route change.
    val members = remember(chat.id) { mutableStateOf<List<GroupMemberDto>>(emptyList()) }
    val permissions = remember(chat.id) { mutableStateOf<GroupAdminPermissionsDto?>(null) }
    // Slow mode data for the Permissions route. While it is null, the chips below cannot change
    // anything.
    val groupPermissions = remember(chat.id) { mutableStateOf<GroupPermissionsDto?>(null) }
    // Controls whether the delete confirmation dialog is shown.
    val showDelete = remember(chat.id) { mutableStateOf(false) }
    // Disables the delete confirm button while a delete runs.
    val isDeleting = remember(chat.id) { mutableStateOf(false) }
    // Inviting a user into the group by username or by contact code; null while no invite dialog is open.
    val inviteByCode = remember(chat.id) { mutableStateOf<Boolean?>(null) }
    // Text typed into the invite dialog. A row click clears it before the dialog opens.
    val inviteInput = remember(chat.id) { mutableStateOf("") }
    // Snapshot read on each composition. The click lambdas capture this value, and a write to
    // groupState recomposes the screen with the new one.
    val group = groupState.value
    // A member's public profile opens over the lists.
    val profileUserId = remember(chat.id) { mutableStateOf<Int?>(null) }
    // These states feed the member profile overlay. openMemberProfile receives all of them, and
    // the overlay is drawn while profileUserId holds an id.
    val profileMediaLoading = remember(chat.id) { mutableStateOf(false) }
    val profileMediaError = remember(chat.id) { mutableStateOf<String?>(null) }
    val profileData = remember(chat.id) { mutableStateOf<PublicProfileDto?>(null) }
    val profileOpen = remember(chat.id) { mutableStateOf(false) }
    val profileCommunity = remember(chat.id) { mutableStateOf<PublicProfileCommunityDto?>(null) }
    val profileStats = remember(chat.id) { mutableStateOf<UserStatsResponse?>(null) }
    val profileMedia = remember(chat.id) { mutableStateOf(emptyList<ProfileMediaItemDto>()) }

    // Needed by the avatar upload and by the toast on the links route.
    val context = LocalContext.current
    // Disables the avatar button while it is true.
    val isUploadingAvatar = remember(chat.id) { mutableStateOf(false) }
    // The photo picker returns null when the user backs out, and then nothing happens. A picked
    // image is uploaded on the screen's scope.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { scope.launch { uploadGroupAvatarFromPicker(isUploadingAvatar, container, context, it, groupState, groupProfile, localNotice) } }
    }
    // The links route takes over the whole screen. The header, the list, the loading effect and
    // the dialogs below are not composed while it is open.
    if (route.value == GroupAdminRoute.Invites) {
        // The links route has no notice line: a refused save shows over its editor as a toast.
        LaunchedEffect(localNotice.value) {
            // A non-empty notice becomes a toast and is cleared. Clearing it changes the effect
            // key, so the effect restarts, finds an empty string and does nothing. A notice
            // already set when this route opens is shown at once.
            localNotice.value.takeIf(String::isNotEmpty)?.let { ChatsTabScreenContent.showToast(context, it); localNotice.value = "" }
        }
        // Back from the links editor always returns to Root.
        InviteLinksManagementScreen(container, group, isChannel = false, onBack = { route.value = GroupAdminRoute.Root }, onShowNotice = onShowNotice, modifier = modifier)
        // Returning here skips the loading effect. When the editor goes back to Root, the effect
        // composes again and runs for Root.
        return
    }
    // Each list route loads its own members when it opens.
    LaunchedEffect(route.value) {
        // Old rows are dropped first, so no route shows another route's list under its own action
        // button while the new list loads.
        members.value = emptyList()
        // Root falls through to the else branch and loads nothing.
        when (route.value) {
            // Permissions fills groupPermissions, not members. On failure the previous value
            // stays, which is null the first time, and the error becomes the notice.
            GroupAdminRoute.Permissions -> runCatching { groupPermissions.value = container.api.groupPermissions(group.id) }
                .onFailure { e -> onShowNotice(ApiErrorParser.toMessage(e)) }
            // Each list helper fills members for its route. Only the Members load runs without the
            // isLoading flag.
            GroupAdminRoute.Admins -> reloadGroupAdmins(container, group, onShowNotice, isLoading, members, permissions)
            GroupAdminRoute.Requests -> refreshRequests(container, group, onShowNotice, isLoading, members)
            GroupAdminRoute.Members -> loadGroupMembers(container, group, onShowNotice, members)
            GroupAdminRoute.Blacklist -> refreshGroupBlacklist(container, group, onShowNotice, isLoading, members)
            else -> Unit
        }
    }
    Column(modifier = modifier.testTag("group_admin")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // On Root, back leaves the screen through onBack. On any other route it returns to
            // Root, which restarts the loading effect and empties the list.
            IconButton(
                onClick = { if (route.value == GroupAdminRoute.Root) onBack() else route.value = GroupAdminRoute.Root },
                modifier = Modifier.testTag("group_admin_back"),
                content = backIcon,
            )
            // The title comes from the local group copy, not from the chat argument.
            Text(group.name.orEmpty(), style = GroupAdminTextStyles.detailTitle)
        }
        // The notice line appears only for a non-empty message.
        if (localNotice.value.isNotEmpty()) {
            Text(localNotice.value, modifier = Modifier.padding(horizontal = 16.dp).testTag("group_admin_notice"))
        }
        // weight(1f) gives the list whatever height is left under the header and the notice.
        LazyColumn(modifier = Modifier.weight(1f).testTag("group_admin_list")) {
            when (route.value) {
                GroupAdminRoute.Root -> {
                    // The discussion note is added only for type DISCUSSION, in any letter case.
                    if (group.type.equals("DISCUSSION", ignoreCase = true)) item(content = groupNoteItem)
                    item(content = groupSectionTitleItem)
                    item {
                        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                            // The three fields write straight into the remembered states; nothing
                            // is sent until Save.
                            GroupAdminField(name, ChatsL10n.choose("Название", "Name"), "group_admin_name")
                            GroupAdminField(username, "@username", "group_admin_username")
                            GroupAdminField(description, ChatsL10n.choose("Описание", "Description"), "group_admin_description")
                            // Opens an image-only picker. The button is disabled while
                            // isUploadingAvatar is true.
                            TextButton(
                                onClick = { pickAvatar.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                                enabled = !isUploadingAvatar.value,
                                modifier = Modifier.testTag("group_admin_avatar"),
                            ) { Text(ChatsL10n.choose("Изменить аватар", "Change avatar")) }
                            // Save sends the current field texts through the saveGroupSettings
                            // overload that takes groupState, groupProfile and localNotice. This
                            // button does not check isSaving.
                            TextButton(
                                onClick = { scope.launch { saveGroupSettings(container, name.value, username.value, description.value, groupState, groupProfile, localNotice) } },
                                modifier = Modifier.testTag("group_admin_save"),
                            ) { Text(ChatsL10n.choose("Сохранить", "Save")) }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(ChatsL10n.choose("Публичная группа", "Public group"), modifier = Modifier.weight(1f))
                                // The switch sets isPublic before the request, so it moves at
                                // once. The other saveGroupSettings overload gets isSaving, the
                                // group snapshot and that state, and returns the updated group to
                                // groupState through the lambda.
                                Switch(
                                    checked = isPublic.value,
                                    enabled = !isSaving.value,
                                    onCheckedChange = { checked ->
                                        isPublic.value = checked
                                        scope.launch { saveGroupSettings(isSaving, container, group, isPublic, { groupState.value = it }, onShowNotice) }
                                    },
                                    modifier = Modifier.testTag("group_admin_public"),
                                )
                            }
                        }
                    }
                    item(content = membersSectionTitleItem)
                    item {
                        GroupAdminNavRow(ChatsL10n.choose("Ссылки-приглашения", "Invite links"), "group_admin_invites") { route.value = GroupAdminRoute.Invites }
                        // Two rows are built from pairs: false opens the username dialog and true
                        // opens the contact code dialog. A click clears inviteInput and sets
                        // inviteByCode, which makes the dialog below appear.
                        listOf(false to inviteByUsernameText, true to inviteByCodeText).forEach { (byCode, title) ->
                            Row(Modifier.fillMaxWidth().clickable { inviteInput.value = ""; inviteByCode.value = byCode }.padding(horizontal = 16.dp, vertical = 14.dp)
                                .testTag(if (byCode) "group_admin_invite_code" else "group_admin_invite_username")) { title() }
                        }
                        // Each navigation row only changes the route. The effect keyed on the
                        // route then loads that route's data.
                        GroupAdminNavRow(ChatsL10n.choose("Разрешения", "Permissions"), "group_admin_permissions") { route.value = GroupAdminRoute.Permissions }
                        GroupAdminNavRow(ChatsL10n.choose("Администраторы", "Administrators"), "group_admin_admins") { route.value = GroupAdminRoute.Admins }
                        GroupAdminNavRow(ChatsL10n.choose("Заявки", "Join requests"), "group_admin_requests") { route.value = GroupAdminRoute.Requests }
                        GroupAdminNavRow(ChatsL10n.choose("Участники", "Members"), "group_admin_members") { route.value = GroupAdminRoute.Members }
                        GroupAdminNavRow(ChatsL10n.choose("Чёрный список", "Blacklist"), "group_admin_blacklist") { route.value = GroupAdminRoute.Blacklist }
                    }
                    item(content = dangerZoneTitleItem)
                    item {
                        // Delete only opens the confirmation; nothing is removed until it is
                        // confirmed.
                        TextButton(onClick = { showDelete.value = true }, modifier = Modifier.testTag("group_admin_delete"), content = deleteButtonText)
                    }
                }
                // Permissions is a single list item holding the slow mode chips and a Save button
                // of its own.
                GroupAdminRoute.Permissions -> item {
                    // Slow mode: how long a member waits between two messages.
                    GroupAdminSectionTitle(ChatsL10n.choose("МЕДЛЕННЫЙ РЕЖИМ", "SLOW MODE"))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                        // A chip is selected when the loaded seconds equal its option's seconds. A
                        // click copies groupPermissions with the new seconds, locally only. While
                        // groupPermissions is null the copy is null too, so the click changes
                        // nothing.
                        GroupSlowModeOption.entries.forEach { option ->
                            FilterChip(
                                selected = groupPermissions.value?.slowModeSeconds == option.seconds,
                                onClick = { groupPermissions.value = groupPermissions.value?.copy(slowModeSeconds = option.seconds) },
                                label = { Text(option.title()) },
                                modifier = Modifier.testTag("group_admin_slow_${option.name}"),
                            )
                        }
                    }
                    // Sends the edited permissions. It is disabled while isSaving is true.
                    TextButton(
                        onClick = { scope.launch { savePermissions(groupPermissions, isSaving, container, group, onShowNotice) } },
                        enabled = !isSaving.value,
                        modifier = Modifier.testTag("group_admin_permissions_save"),
                    ) { Text(ChatsL10n.choose("Сохранить", "Save")) }
                }
                else -> items(members.value, key = { it.id }) { member ->
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The remaining routes (Admins, Requests, Members and Blacklist) share
                        // this row, and rows are keyed by member id. LazyColumn rejects two rows
                        // with the same key. Tapping the name column opens the member's profile.
                        Column(
                            modifier = Modifier.weight(1f).clickable {
                                scope.launch {
                                    openMemberProfile(
                                        container, profileUserId, profileMediaLoading, profileMediaError, profileData, profileOpen,
                                        profileCommunity, profileStats, profileMedia, member,
                                    )
                                }
                            }.testTag("group_admin_member_${member.id}"),
                        ) {
                            // The display name falls back to the username, then to empty text.
                            Text(member.name ?: member.username.orEmpty(), style = GroupAdminTextStyles.detailSubtitle)
                            // The role line appears only when a role is present.
                            member.role?.let { Text(it, style = GroupAdminTextStyles.metaLabel) }
                        }
                        // Picks the row's label and suspend action by route. Requests gets Approve
                        // and Blacklist gets Unban. Members gets Make admin, but only for a role
                        // of exactly "member" with case counted. Admins gets no button.
                        val action: Pair<String, suspend () -> Unit>? = when (route.value) {
                            // Approve and unban receive this member together with the list and
                            // loading states.
                            GroupAdminRoute.Requests -> ChatsL10n.choose("Принять", "Approve") to suspend {
                                approveGroupMember(container, group, member, onShowNotice, isLoading, members)
                            }
                            GroupAdminRoute.Blacklist -> ChatsL10n.choose("Разблокировать", "Unban") to suspend {
                                unbanBlacklistMember(container, group, member, onShowNotice, isLoading, members)
                            }
                            GroupAdminRoute.Members -> if (member.role == "member") ChatsL10n.choose("Сделать админом", "Make admin") to suspend {
                                // Promotion reuses the multi-pick helper with a fresh one-element
                                // set holding this member's id. The set is created when the action
                                // runs, not remembered.
                                promoteAdminPicks(isSaving, container, group, mutableStateOf(setOf(member.id)), {
                                    // The callback reloads the member list on the screen's scope,
                                    // so the new role appears.
                                    scope.launch { loadGroupMembers(container, group, onShowNotice, members) }
                                }, onShowNotice)
                            } else null
                            else -> null
                        }
                        // The button runs the action on the screen's scope. On every route it is
                        // disabled while isSaving is true.
                        action?.let { (label, run) ->
                            TextButton(onClick = { scope.launch { run() } }, enabled = !isSaving.value, modifier = Modifier.testTag("group_admin_action_${member.id}")) {
                                Text(label, style = GroupAdminTextStyles.trailing)
                            }
                        }
                    }
                }
            }
        }
    }
    // The delete dialog is composed only while showDelete is true.
    if (showDelete.value) {
        // Confirm launches deleteGroupAction with a callback that closes the dialog and passes the
        // id on to onDeleteChannel. Confirm is disabled while isDeleting is true.
        MelrarixAlertDialog(
            onDismiss = { showDelete.value = false },
            title = deleteGroupQuestionText,
            text = deleteWarningText,
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { deleteGroupAction(container, groupState, isDeleting, { showDelete.value = false; onDeleteChannel(it) }, localNotice) }
                }, enabled = !isDeleting.value, modifier = Modifier.testTag("group_admin_delete_confirm"), content = deleteButtonText)
            },
            dismissButton = { TextButton(onClick = { showDelete.value = false }, content = cancelButtonText) },
        )
    }
    // The invite dialog shows while inviteByCode is not null. Its value picks the title, the hint
    // and which request field is filled.
    inviteByCode.value?.let { byCode ->
        MelrarixAlertDialog(
            onDismiss = { inviteByCode.value = null },
            title = if (byCode) inviteByCodeText else inviteByUsernameText,
            text = {
                Column {
                    if (byCode) codeText() else usernameText()
                    // A plain single-line field using the shared decoration box.
                    BasicTextField(inviteInput.value, { inviteInput.value = it }, singleLine = true, modifier = Modifier.testTag("group_admin_invite_input"), decorationBox = textFieldDecorationBox)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val value = inviteInput.value.trim().removePrefix("@").takeIf(String::isNotEmpty) ?: return@TextButton
                    scope.launch {
                        // Before this point the input is trimmed and a leading @ is removed, so "
                        // @alice " becomes "alice". A blank result makes the button do nothing. A
                        // code is sent as handshakeCode and a name as username. Success closes the
                        // dialog and reports that the invitation was sent; failure keeps the
                        // dialog open and shows the error as the notice.
                        runCatching { container.api.createGroupInvite(group.id, if (byCode) CreateGroupInviteRequestDto(handshakeCode = value) else CreateGroupInviteRequestDto(username = value)) }
                            .onSuccess { inviteByCode.value = null; onShowNotice(ChatsL10n.choose("Приглашение отправлено.", "Invitation sent.")) }
                            .onFailure { e -> onShowNotice(ApiErrorParser.toMessage(e)) }
                    }
                }, modifier = Modifier.testTag("group_admin_invite_send")) { Text(ChatsL10n.choose("Пригласить", "Invite")) }
            },
            dismissButton = { TextButton(onClick = { inviteByCode.value = null }, content = cancelDialogButtonText) },
        )
    }
    // The member profile overlay is drawn over everything while profileUserId holds an id.
    profileUserId.value?.let { userId ->
        MemberProfileOverlay(container, userId, profileOpen, profileData.value, profileCommunity.value, profileStats, profileMedia.value, onShowNotice, onOpenChat)
    }
}

/**
 * Replaces the list with the group's members. On failure the list keeps its current value and the
 * error becomes the notice.
 */
private suspend fun loadGroupMembers(container: AppContainer, group: GroupDto, onShowNotice: (String) -> Unit, members: MutableState<List<GroupMemberDto>>) {
    runCatching { members.value = container.api.groupMembers(group.id).members }
        .onFailure { e -> onShowNotice(ApiErrorParser.toMessage(e)) }
}

/**
 * A single-line field bound to a state owned by the caller; each keystroke is written straight
 * back to it.
 */
@Composable
internal fun GroupAdminField(state: MutableState<String>, label: String, tag: String) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

/**
 * clickable comes before padding, so the whole padded row responds to taps.
 */
@Composable
internal fun GroupAdminNavRow(title: String, tag: String, onClick: () -> Unit) {
    Text(
        text = title,
        style = GroupAdminTextStyles.trailing,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp).testTag(tag),
    )
}
