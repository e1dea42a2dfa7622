/*
 * Holds the whole admin session for one channel as remembered state, and swaps the body by route:
 * root settings, paid plans, discussion group, and three member lists. A single effect keyed on
 * the route loads each route's data when it opens. Edits stay local until a save helper sends them
 * and writes the returned channel back through channelState and onGroupUpdated. The invite-links
 * route replaces the entire screen. A member's profile overlay and the replace-channel dialog are
 * drawn above the body.
 */
package com.melrarix.app.feature.chats

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelPlansResponseDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupMemberDto
import com.melrarix.app.core.model.GroupProfileDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.ui.dialogs.MelrarixAlertDialog
import com.melrarix.app.core.model.UpdateGroupRequest
import kotlinx.coroutines.launch

/**
 * Administration of a channel: settings and visibility, invite links, subscribers and join
 * requests, admins and blacklist, one ChannelAdminRoute at a time, plus deleting the channel.
 */
@Composable
fun ChannelAdminScreen(
    container: AppContainer,
    channel: GroupDto,
    onBack: () -> Unit,
    onOpenDiscussionChat: (GroupDto) -> Unit,
    onRequestChatsRefresh: () -> Unit,
    onGroupUpdated: (GroupDto) -> Unit,
    onDeleteChannel: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Every piece of state is keyed on channel.id. Passing a different channel resets all edits,
    // lists and the route to their starting values. A new object with the same id keeps what the
    // admin has typed.
    val route = remember(channel.id) { mutableStateOf(ChannelAdminRoute.Root) }
    val channelState = remember(channel.id) { mutableStateOf(channel) }
    val channelProfile = remember(channel.id) { mutableStateOf<GroupProfileDto?>(null) }
    val localNotice = remember(channel.id) { mutableStateOf<String?>(null) }
    val onShowNotice: (String) -> Unit = { localNotice.value = it }
    val name = remember(channel.id) { mutableStateOf(channel.name.orEmpty()) }
    val username = remember(channel.id) { mutableStateOf(channel.username.orEmpty()) }
    val description = remember(channel.id) { mutableStateOf(channel.description.orEmpty()) }
    val isSaving = remember(channel.id) { mutableStateOf(false) }
    val isLoading = remember(channel.id) { mutableStateOf(false) }
    // Only a visibility equal to "PRIVATE", ignoring case, starts the switch off. For example,
    // "private" gives false and "PUBLIC" gives true.
    val isPublic = remember(channel.id) { mutableStateOf(!channel.visibility.equals("PRIVATE", ignoreCase = true)) }
    // This flag and the three below are on only for an explicit true; anything else starts them
    // off.
    val showInProfile = remember(channel.id) { mutableStateOf(channel.showChannelInProfile == true) }
    val showUnderVideo = remember(channel.id) { mutableStateOf(channel.showChannelUnderVideo == true) }
    val commentsEnabled = remember(channel.id) { mutableStateOf(channel.commentsEnabled == true) }
    val contentProtectionEnabled = remember(channel.id) { mutableStateOf(channel.contentProtectionEnabled == true) }
    val subscribers = remember(channel.id) { mutableStateOf<List<GroupMemberDto>>(emptyList()) }
    val trial = remember(channel.id) { mutableStateOf<List<GroupMemberDto>>(emptyList()) }
    val grace = remember(channel.id) { mutableStateOf<List<GroupMemberDto>>(emptyList()) }
    val pending = remember(channel.id) { mutableStateOf<List<GroupMemberDto>>(emptyList()) }
    val subscribersFilter = remember(channel.id) { mutableStateOf(ChannelSubscribersFilter.All) }
    val blacklist = remember(channel.id) { mutableStateOf<List<GroupMemberDto>>(emptyList()) }
    val isDeleting = remember(channel.id) { mutableStateOf(false) }
    val deleteNotice = remember(channel.id) { mutableStateOf("") }
    // This is a snapshot taken at this composition. Callbacks built below capture it, while
    // saveShowInProfile reads channelState.value at call time instead.
    val current = channelState.value
    // Paid subscription: the plans being edited and the channel's paid settings, loaded when the route opens.
    val paidResponse = remember(channel.id) { mutableStateOf(ChannelPlansResponseDto(channel.id, isPaid = false, paidGraceDays = 0, isOwner = true)) }
    val paidPlans = remember(channel.id) { mutableStateOf(emptyList<ChannelPlanDraft>()) }
    val isPaid = remember(channel.id) { mutableStateOf(false) }
    val paidGraceDays = remember(channel.id) { mutableStateOf(0) }
    val paidTrialDays = remember(channel.id) { mutableStateOf(0) }
    val showPaidBadge = remember(channel.id) { mutableStateOf(false) }
    // This becomes true after the first successful plans load and never goes back to false. Later
    // visits to Paid therefore show the editor at once, while the reload runs behind it.
    val paidLoaded = remember(channel.id) { mutableStateOf(false) }
    // The channel's linked discussion group: created here with an auto-delete term and a name, opened or unlinked.
    val discussionGroupId = remember(channel.id) { mutableStateOf(channel.discussionGroupId) }
    val discussionProfile = remember(channel.id) { mutableStateOf<GroupProfileDto?>(null) }
    val discussionName = remember(channel.id) { mutableStateOf("") }
    val discussionAutoDelete = remember(channel.id) { mutableStateOf(ChannelDiscussionAutoDeleteOption.Forever) }
    val isDiscussionWorking = remember(channel.id) { mutableStateOf(false) }
    // A null id means the group was unlinked. The id is written both to the local mirror and to a
    // copy of the channel, and that full channel is reported upward.
    val onDiscussionChanged: (Int?) -> Unit = { id ->
        discussionGroupId.value = id
        channelState.value = channelState.value.copy(discussionGroupId = id)
        onGroupUpdated(channelState.value)
    }
    // Showing this channel in the owner's profile: another channel shown there is replaced only after asking.
    val replaceChannelName = remember(channel.id) { mutableStateOf("") }
    val showReplaceChannelAlert = remember(channel.id) { mutableStateOf(false) }
    // This sends only the showChannelInProfile flag, taken from showInProfile at the moment of the
    // call. Callers must set showInProfile before invoking it, as the dialog's confirm button
    // does.
    val saveShowInProfile: () -> Unit = {
        scope.launch {
            saveChannelType(
                container, channelState.value, UpdateGroupRequest(showChannelInProfile = showInProfile.value),
                { channelState.value = it; onGroupUpdated(it) }, onRequestChatsRefresh, onShowNotice,
                isSaving, showInProfile, showUnderVideo, commentsEnabled, contentProtectionEnabled, isPublic,
            )
        }
    }
    // A subscriber's public profile opens over the lists.
    val profileUserId = remember(channel.id) { mutableStateOf<Int?>(null) }
    val profileMediaLoading = remember(channel.id) { mutableStateOf(false) }
    val profileMediaError = remember(channel.id) { mutableStateOf<String?>(null) }
    val profileData = remember(channel.id) { mutableStateOf<PublicProfileDto?>(null) }
    val profileOpen = remember(channel.id) { mutableStateOf(false) }
    val profileCommunity = remember(channel.id) { mutableStateOf<PublicProfileCommunityDto?>(null) }
    val profileStats = remember(channel.id) { mutableStateOf<UserStatsResponse?>(null) }
    val profileMedia = remember(channel.id) { mutableStateOf(emptyList<ProfileMediaItemDto>()) }

    val context = LocalContext.current
    val isUploadingAvatar = remember(channel.id) { mutableStateOf(false) }
    // A cancelled picker yields a null uri, and nothing is launched. The upload itself runs in the
    // screen's coroutine scope.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { scope.launch { pickChannelAvatar(isUploadingAvatar, container, context, it, channelState, channelProfile, localNotice) } }
    }
    // The early return skips the route effect and the column below. Invite links therefore render
    // alone, using the same modifier.
    if (route.value == ChannelAdminRoute.Invites) {
        // The links route has no notice line: a refused save shows over its editor as a toast.
        LaunchedEffect(localNotice.value) {
            // Clearing the notice after toasting keeps the same text from reappearing in the
            // notice line once the route returns to Root.
            localNotice.value?.let { ChatsTabScreenContent.showToast(context, it); localNotice.value = null }
        }
        InviteLinksManagementScreen(container, current, isChannel = true, onBack = { route.value = ChannelAdminRoute.Root }, onShowNotice = onShowNotice, modifier = modifier)
        return
    }
    // The effect restarts on every route change, so each visit to a list or to Paid reloads from
    // the server. Leaving mid-load cancels the load.
    LaunchedEffect(route.value) {
        when (route.value) {
            // Admins reads the same subscriber lists as Subscribers, so both routes refresh the
            // same way.
            ChannelAdminRoute.Subscribers, ChannelAdminRoute.Admins ->
                refresh(container, current, onShowNotice, isLoading, subscribers, trial, grace, pending)
            ChannelAdminRoute.Blacklist -> refreshGroupBlacklist(container, current, onShowNotice, isLoading, blacklist)
            // A failed load leaves the previous paid values and drafts in place and only shows the
            // error as a notice.
            ChannelAdminRoute.Paid -> runCatching { container.api.channelPlans(current.id) }.onSuccess { r ->
                paidResponse.value = r
                isPaid.value = r.isPaid
                paidGraceDays.value = r.paidGraceDays
                paidTrialDays.value = r.trialDays ?: 0
                showPaidBadge.value = r.showPaidBadge == true
                paidLoaded.value = true
                // Each saved plan becomes a draft keyed by its id string. The price becomes digit
                // text, and the period is derived from the plan. For example, plan 12 at 50 stars
                // becomes draft "12" with priceText "50". A reload replaces any unsaved drafts.
                paidPlans.value = r.plans.map { ChannelPlanDraft(it.id.toString(), it.id, it.title.orEmpty(), it.priceStars.toString(), ChannelPlanPeriod.from(it)) }
            }.onFailure { onShowNotice(ApiErrorParser.toMessage(it)) }
            else -> Unit
        }
    }
    Column(modifier = modifier.testTag("channel_admin")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // From a sub-route, back returns to Root; only from Root does it leave the screen.
            IconButton(
                onClick = { if (route.value == ChannelAdminRoute.Root) onBack() else route.value = ChannelAdminRoute.Root },
                modifier = Modifier.testTag("channel_admin_back"),
                content = backIcon,
            )
            // The title follows channelState, so a saved rename shows here immediately.
            Text(current.name.orEmpty(), style = ChannelAdminTextStyles.detailTitle)
        }
        (localNotice.value ?: deleteNotice.value.takeIf { it.isNotEmpty() })?.let {
            // A local notice wins over the delete notice. An empty delete notice counts as none.
            Text(it, modifier = Modifier.padding(horizontal = 16.dp).testTag("channel_admin_notice"))
        }
        // The list takes the remaining height under the header row and the notice line.
        LazyColumn(modifier = Modifier.weight(1f).testTag("channel_admin_list")) {
            when (route.value) {
                ChannelAdminRoute.Root -> item {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        // These fields write straight into the remembered state. Nothing reaches
                        // the server until Save is pressed.
                        GroupAdminField(name, ChatsL10n.choose("Название", "Name"), "channel_admin_name")
                        GroupAdminField(username, "@username", "channel_admin_username")
                        GroupAdminField(description, ChatsL10n.choose("Описание", "Description"), "channel_admin_description")
                        TextButton(
                            onClick = { pickAvatar.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                            enabled = !isUploadingAvatar.value,
                            modifier = Modifier.testTag("channel_admin_avatar"),
                        ) { Text(ChatsL10n.choose("Изменить аватар", "Change avatar")) }
                        // Save sends whatever the three fields hold at the moment of the tap.
                        TextButton(
                            onClick = { scope.launch { saveChannelSettings(container, name.value, username.value, description.value, channelState, onGroupUpdated, channelProfile, localNotice) } },
                            modifier = Modifier.testTag("channel_admin_save"),
                        ) { Text(ChatsL10n.choose("Сохранить", "Save")) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(ChatsL10n.choose("Публичный канал", "Public channel"), modifier = Modifier.weight(1f))
                            // The switch never flips isPublic itself; its checked value follows
                            // isPublic. The request carries only the chosen visibility, and the
                            // switch is disabled while any save is running.
                            Switch(
                                checked = isPublic.value,
                                enabled = !isSaving.value,
                                onCheckedChange = { checked ->
                                    val option = if (checked) ChannelVisibilityOption.Public else ChannelVisibilityOption.Private
                                    scope.launch {
                                        saveChannelType(
                                            container, current, UpdateGroupRequest(visibility = option.apiValue),
                                            { channelState.value = it; onGroupUpdated(it) }, onRequestChatsRefresh, onShowNotice,
                                            isSaving, showInProfile, showUnderVideo, commentsEnabled, contentProtectionEnabled, isPublic,
                                        )
                                    }
                                },
                                modifier = Modifier.testTag("channel_admin_public"),
                            )
                        }
                    }
                    // This row sits outside the Column above but inside the same list item, so it
                    // scrolls together with the settings.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp)) {
                        Text(ChatsL10n.choose("Показывать в профиле", "Show in profile"), modifier = Modifier.weight(1f))
                        Switch(
                            checked = showInProfile.value,
                            enabled = !isSaving.value,
                            onCheckedChange = { checked ->
                                scope.launch {
                                    // Turning the switch on first asks checkProfileChannel, which
                                    // may prepare a replace prompt. Turning it off just clears the
                                    // flag locally.
                                    if (checked) checkProfileChannel(container, current, replaceChannelName, showReplaceChannelAlert, showInProfile) else showInProfile.value = false
                                    // The save runs at once unless a replace prompt is pending. In
                                    // that case the dialog's confirm button performs it.
                                    if (!showReplaceChannelAlert.value) saveShowInProfile()
                                }
                            },
                            modifier = Modifier.testTag("channel_admin_show_in_profile"),
                        )
                    }
                    // Each row only switches the route. Loading happens in the route effect above.
                    GroupAdminNavRow(ChatsL10n.choose("Обсуждение", "Discussion"), "channel_admin_discussion") { route.value = ChannelAdminRoute.Discussion }
                    GroupAdminNavRow(ChatsL10n.choose("Ссылки-приглашения", "Invite links"), "channel_admin_invites") { route.value = ChannelAdminRoute.Invites }
                    GroupAdminNavRow(ChatsL10n.choose("Платная подписка", "Paid subscription"), "channel_admin_paid") { route.value = ChannelAdminRoute.Paid }
                    GroupAdminNavRow(ChatsL10n.choose("Подписчики", "Subscribers"), "channel_admin_subscribers") { route.value = ChannelAdminRoute.Subscribers }
                    GroupAdminNavRow(ChatsL10n.choose("Администраторы", "Administrators"), "channel_admin_admins") { route.value = ChannelAdminRoute.Admins }
                    GroupAdminNavRow(ChatsL10n.choose("Чёрный список", "Blacklist"), "channel_admin_blacklist") { route.value = ChannelAdminRoute.Blacklist }
                    // Deleting passes the Detach action for the discussion group. The button stays
                    // disabled while the delete runs, and the outcome text goes to deleteNotice.
                    TextButton(
                        onClick = { scope.launch { deleteChannelAdminChannel(container, ChannelDeleteDiscussionAction.Detach, isDeleting, channelState, deleteNotice, onDeleteChannel) } },
                        enabled = !isDeleting.value,
                        modifier = Modifier.testTag("channel_admin_delete"),
                        content = deleteButtonText,
                    )
                }
                // The editor shows once the saved plans are in, so a change made before cannot be overwritten.
                ChannelAdminRoute.Paid -> if (paidLoaded.value) item {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(ChatsL10n.choose("Платный канал", "Paid channel"), modifier = Modifier.weight(1f))
                            // The paid flag changes only locally; it is sent together with the
                            // plans by the save button below.
                            Switch(checked = isPaid.value, onCheckedChange = { isPaid.value = it }, modifier = Modifier.testTag("channel_admin_paid_switch"))
                        }
                        // Each option: its price in hearts and its period.
                        paidPlans.value.forEachIndexed { index, draft ->
                            val update: (ChannelPlanDraft) -> Unit = { next -> paidPlans.value = paidPlans.value.toMutableList().also { it[index] = next } }
                            // Non-digits are stripped as the admin types, so "1 50" becomes "150".
                            // An empty price is allowed here.
                            OutlinedTextField(
                                value = draft.priceText,
                                onValueChange = { update(draft.copy(priceText = it.filter(Char::isDigit))) },
                                label = { Text(ChatsL10n.choose("Цена, ❤", "Price, ❤")) },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth().testTag("channel_admin_plan_price_$index"),
                            )
                            // Exactly one period chip per draft is selected, the one equal to its
                            // period. Tapping a chip replaces that draft in the list at its index.
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.horizontalScroll(rememberScrollState())) {
                                ChannelPlanPeriod.entries.forEach { period ->
                                    FilterChip(selected = draft.period == period, onClick = { update(draft.copy(period = period)) }, label = { Text(period.title()) })
                                }
                            }
                        }
                        // A new draft has no server id, an empty title and price, and a 30-day
                        // period. Its key is "new-" plus the current count, so with three drafts
                        // it is "new-3".
                        TextButton(
                            onClick = { paidPlans.value = paidPlans.value + ChannelPlanDraft("new-${paidPlans.value.size}", null, "", "", ChannelPlanPeriod.Days30) },
                            modifier = Modifier.testTag("channel_admin_plan_add"),
                        ) { Text(ChatsL10n.choose("Добавить вариант", "Add option")) }
                        // The success callback ignores both of its arguments and only shows the
                        // saved message. Errors arrive through onShowNotice.
                        TextButton(
                            onClick = {
                                scope.launch {
                                    saveChannelAdminPaidPlans(
                                        container, current, isSaving, paidPlans, isPaid, paidGraceDays, paidTrialDays, showPaidBadge, paidResponse,
                                        { _, _ -> onShowNotice(ChatsL10n.choose("Подписка канала сохранена.", "Channel subscription saved.")) }, onShowNotice,
                                    )
                                }
                            },
                            enabled = !isSaving.value,
                            modifier = Modifier.testTag("channel_admin_paid_save"),
                        ) { Text(ChatsL10n.choose("Сохранить", "Save")) }
                    }
                }
                ChannelAdminRoute.Discussion -> item {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        // A linked group offers open and unlink. Without one, the form for
                        // creating a group is shown instead.
                        val linked = discussionGroupId.value
                        if (linked != null) {
                            // The chat is opened from a minimal GroupDto built here: only the id,
                            // type DISCUSSION and the channel it belongs to are set.
                            TextButton(
                                onClick = { onOpenDiscussionChat(GroupDto(id = linked, type = "DISCUSSION", discussionForId = current.id)) },
                                modifier = Modifier.testTag("channel_admin_discussion_open"),
                            ) { Text(ChatsL10n.choose("Открыть обсуждение", "Open discussion")) }
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        unlinkChannelDiscussion(
                                            isDiscussionWorking, container, current, onDiscussionChanged, onRequestChatsRefresh, onShowNotice,
                                            discussionGroupId, discussionProfile,
                                        )
                                    }
                                },
                                enabled = !isDiscussionWorking.value,
                                modifier = Modifier.testTag("channel_admin_discussion_unlink"),
                            ) { Text(ChatsL10n.choose("Отвязать группу", "Unlink group")) }
                        } else {
                            // The typed name is read only when creation runs, through the lambda
                            // passed below.
                            GroupAdminField(discussionName, ChatsL10n.choose("Название группы", "Group name"), "channel_admin_discussion_name")
                            Text(ChatsL10n.choose("Автоудаление сообщений", "Auto-delete messages"), style = ChannelAdminTextStyles.metaLabel)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.horizontalScroll(rememberScrollState())) {
                                // Options without a day count get no chip. The starting value is
                                // still passed on as it is if none is tapped.
                                ChannelDiscussionAutoDeleteOption.entries.filter { it.days != null }.forEach { option ->
                                    FilterChip(
                                        selected = discussionAutoDelete.value == option,
                                        onClick = { discussionAutoDelete.value = option },
                                        label = { Text(option.title()) },
                                    )
                                }
                            }
                            // On success the new id is linked through onDiscussionChanged before
                            // the chat list is refreshed.
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        createDiscussionAndRename(
                                            isDiscussionWorking, container, current, discussionAutoDelete.value.days, { discussionName.value },
                                            { id -> onDiscussionChanged(id); onRequestChatsRefresh() }, onShowNotice,
                                        )
                                    }
                                },
                                enabled = !isDiscussionWorking.value,
                                modifier = Modifier.testTag("channel_admin_discussion_create"),
                            ) { Text(ChatsL10n.choose("Создать группу", "Create group")) }
                        }
                    }
                }
                else -> {
                    // Subscribers shows join requests (approve) then subscribers; Admins offers every
                    // plain subscriber for promotion; Blacklist offers unban. The two lists reload one
                    // after the other, so a just-approved member can be in both: it shows once, as a subscriber.
                    val rows: List<Pair<GroupMemberDto, String?>> = when (route.value) {
                        ChannelAdminRoute.Subscribers -> when (subscribersFilter.value) {
                            // For example, pending [3, 7] and subscribers [7, 9] give the rows 3
                            // (Approve), 7 and 9.
                            ChannelSubscribersFilter.All -> pending.value.filter { p -> subscribers.value.none { it.id == p.id } }.map { it to ChatsL10n.choose("Принять", "Approve") } + subscribers.value.map { it to null }
                            ChannelSubscribersFilter.Trial -> trial.value.map { it to null }
                            ChannelSubscribersFilter.Grace -> grace.value.map { it to null }
                            // Requests shows every pending member unfiltered, each with Approve.
                            ChannelSubscribersFilter.Requests -> pending.value.map { it to ChatsL10n.choose("Принять", "Approve") }
                        }
                        // Only a member whose role is exactly "member" gets the promote button.
                        // Other roles are listed without an action.
                        ChannelAdminRoute.Admins -> subscribers.value.map { it to ChatsL10n.choose("Сделать админом", "Make admin").takeIf { _ -> it.role == "member" } }
                        else -> blacklist.value.map { it to ChatsL10n.choose("Разблокировать", "Unban") }
                    }
                    // Subscribers filter by kind: all (with requests), trial, grace, requests alone.
                    if (route.value == ChannelAdminRoute.Subscribers) item {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                            ChannelSubscribersFilter.entries.forEach { filter ->
                                FilterChip(
                                    selected = subscribersFilter.value == filter,
                                    onClick = { subscribersFilter.value = filter },
                                    label = {
                                        Text(
                                            when (filter) {
                                                ChannelSubscribersFilter.All -> ChatsL10n.choose("Все", "All")
                                                ChannelSubscribersFilter.Trial -> ChatsL10n.choose("Пробный", "Trial")
                                                ChannelSubscribersFilter.Grace -> ChatsL10n.choose("Отсрочка", "Grace")
                                                ChannelSubscribersFilter.Requests -> ChatsL10n.choose("Заявки", "Requests")
                                            },
                                        )
                                    },
                                    modifier = Modifier.testTag("channel_admin_filter_${filter.name}"),
                                )
                            }
                        }
                    }
                    // Rows are keyed by member id, and a lazy list rejects duplicate keys. This is
                    // why All drops pending members already in the subscriber list.
                    items(rows, key = { it.first.id }) { (member, label) ->
                        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(
                                modifier = Modifier.weight(1f).clickable {
                                    scope.launch {
                                        showMemberProfile(
                                            member, container, profileUserId, profileMediaLoading, profileMediaError, profileData, profileOpen,
                                            profileCommunity, profileStats, profileMedia,
                                        )
                                    }
                                }.testTag("channel_admin_member_${member.id}"),
                            ) {
                                // The label is the name, then the username, then empty.
                                Text(member.name ?: member.username.orEmpty(), style = ChannelAdminTextStyles.detailSubtitle)
                                member.role?.let { Text(it, style = ChannelAdminTextStyles.metaLabel) }
                            }
                            // Rows with a null label get no button.
                            if (label != null) TextButton(
                                onClick = {
                                    scope.launch {
                                        // The action is chosen by the route at the time of the
                                        // tap: approve, promote or unban.
                                        when (route.value) {
                                            ChannelAdminRoute.Subscribers -> approveSubscriber(container, current, member, onShowNotice, isLoading, subscribers, trial, grace, pending)
                                            // Exactly one member id is promoted. Its callback
                                            // reloads all four subscriber lists.
                                            ChannelAdminRoute.Admins -> promoteChannelAdmins(isSaving, container, current, mutableStateOf(setOf(member.id)), {
                                                scope.launch { refresh(container, current, onShowNotice, isLoading, subscribers, trial, grace, pending) }
                                            }, onShowNotice)
                                            else -> unbanChannelMember(container, current, member, onShowNotice, isLoading, blacklist, ::refreshGroupBlacklist)
                                        }
                                    }
                                },
                                enabled = !isSaving.value,
                                modifier = Modifier.testTag("channel_admin_action_${member.id}"),
                            ) { Text(label, style = ChannelAdminTextStyles.trailing) }
                        }
                    }
                }
            }
        }
    }
    // Dismissing or cancelling only closes the dialog, and nothing is saved. Confirming sets the
    // flag on and then saves it.
    if (showReplaceChannelAlert.value) {
        MelrarixAlertDialog(
            onDismiss = { showReplaceChannelAlert.value = false },
            title = { Text(ChatsL10n.choose("Заменить канал в профиле?", "Replace the channel in your profile?")) },
            text = { Text(ChatsL10n.choose("Сейчас в профиле показан канал «${replaceChannelName.value}».", "Your profile now shows the channel \u201c${replaceChannelName.value}\u201d.")) },
            confirmButton = {
                TextButton(
                    onClick = { showReplaceChannelAlert.value = false; showInProfile.value = true; saveShowInProfile() },
                    modifier = Modifier.testTag("channel_admin_replace_confirm"),
                ) { Text(ChatsL10n.choose("Заменить", "Replace")) }
            },
            dismissButton = { TextButton(onClick = { showReplaceChannelAlert.value = false }, content = cancelButtonText) },
        )
    }
    // The overlay is composed after the body, so it draws on top. It stays while profileUserId is
    // set.
    profileUserId.value?.let { userId ->
        MemberProfileOverlay(container, userId, profileOpen, profileData.value, profileCommunity.value, profileStats, profileMedia.value, onShowNotice)
    }
}
