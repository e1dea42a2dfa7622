/*
 * Runs the chats tab's create, join and invite actions against container.api and moves the results
 * into the Compose state holders that the sheets pass in. Most actions follow the same path: set a
 * busy flag, call the server, reset the sheet's fields, call onRefresh, then hand a GroupDto to
 * onOpenChat. Failures become a toast or notice, usually built by ApiErrorParser, and the busy
 * flag is cleared in finally. Joining a group takes two steps. resolveGroupByUsername or
 * joinGroupByInviteToken first fills groupJoinGroup and groupJoinInviteCode, then
 * joinResolvedGroup reads them and, unless the join is pending, openJoinedGroup clears them.
 * Invite link lists are updated locally, with no reload from the server.
 */
package com.melrarix.app.feature.chats

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CreateGroupRequest
import com.melrarix.app.core.model.ContactInviteLinkCreateRequestDto
import com.melrarix.app.core.model.ContactInviteLinkDto
import com.melrarix.app.core.model.ContactInvitePreviewResponseDto
import com.melrarix.app.core.model.CreatePhoneContactRequest
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupPeerDto
import com.melrarix.app.core.model.InvitePreviewResponseDto
import com.melrarix.app.core.model.OpenDirectChatRequest
import com.melrarix.app.core.model.PublicGroupDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.ui.profile.ProfileL10n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * The chats tab's create-flow work that its sheets call (createGroupAndClose,
 * sendPhoneRequestAndClose, openChatWithUserFromSearch, ...): the server call, then the sheet
 * state they hand over.
 */
internal object ChatsTabScreenContent {
    /** Opens the DM with a user: the one already in the list, else the one the server opens. */
    suspend fun openChatWithUser(
        container: AppContainer,
        state: ChatsUiState,
        onRefresh: () -> Unit,
        onOpenChat: (GroupDto) -> Unit,
        user: UserDto,
    ) {
        // Only a DM whose peer id matches counts (isDm must be exactly true). When one is found,
        // the chat opens with no server call and no refresh.
        state.chats.firstOrNull { it.isDm == true && it.peer?.id == user.id }?.let {
            onOpenChat(it)
            return
        }
        val response = container.api.openDirectChat(OpenDirectChatRequest(peerId = user.id))
        // If the response carries no group, a minimal DM is built from chatId, else id. When both
        // are null, error() throws with the openChatFailed text, and nothing here catches it, so
        // the caller receives the exception.
        val chat = response.group ?: GroupDto(
            id = response.chatId ?: response.id ?: error(ChatsL10n.openChatFailed()),
            name = user.profile?.name,
            isDm = true,
        )
        // The refresh runs before the chat opens, so the list can pick up the DM the server just
        // opened.
        onRefresh()
        onOpenChat(chat)
    }

    /** Closes the create menu and resets its route, search query, scope and results. */
    fun closeCreateMenu(
        showCreateMenu: MutableState<Boolean>,
        createMenuRoute: MutableState<CreateMenuRoute>,
        createMenuSearchQuery: MutableState<String>,
        createMenuSearchScope: MutableState<NewMessageComposerSearchScope>,
        createMenuRemoteResults: MutableState<List<NewMessageComposerRemoteResult>>,
        createMenuRemoteLoading: MutableState<Boolean>,
    ) {
        // Every field goes back to its starting value, so the next open shows Root and the
        // Contacts scope with no stale results or spinner.
        showCreateMenu.value = false
        createMenuRoute.value = CreateMenuRoute.Root
        createMenuSearchQuery.value = ""
        createMenuSearchScope.value = NewMessageComposerSearchScope.Contacts
        createMenuRemoteResults.value = emptyList()
        createMenuRemoteLoading.value = false
    }

    /** Posted to the main thread: the create-flow work may resume on a network thread. */
    fun showToast(context: Context, text: String) {
        // post queues the toast on the main looper even when the caller is already there. A new
        // Handler is made for each call.
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Creates a group (targetKind "GROUP") or a channel ("CHANNEL") from the sheet's fields; on
     * success clears them, closes the sheet and opens the new chat. A blank name sends nothing.
     */
    suspend fun createGroup(
        container: AppContainer,
        onRefresh: () -> Unit,
        onOpenChat: (GroupDto) -> Unit,
        newChannelName: MutableState<String>,
        newGroupName: MutableState<String>,
        newGroupUsername: MutableState<String>,
        newChannelUsername: MutableState<String>,
        isCreatingChannel: MutableState<Boolean>,
        isCreatingGroup: MutableState<Boolean>,
        showCreateChannelScreen: MutableState<Boolean>,
        newChannelVisibility: MutableState<ChannelVisibilityOption>,
        newChannelCommentsEnabled: MutableState<Boolean>,
        context: Context,
        showCreateGroupDialog: MutableState<Boolean>,
        targetKind: String,
        channelVisibility: String? = null,
        channelCommentsEnabled: Boolean? = null,
    ) {
        // The match is exact: any targetKind other than "CHANNEL" takes the group path. The server
        // gets the lowercased value, so "CHANNEL" is sent as "channel".
        val isChannel = targetKind == "CHANNEL"
        val name = (if (isChannel) newChannelName else newGroupName).value.trim()
        // A blank name returns before the busy flag is set, so no spinner appears and no request
        // is made.
        if (name.isBlank()) return
        // A blank username is sent as null rather than as an empty string.
        val username = (if (isChannel) newChannelUsername else newGroupUsername).value.trim().ifBlank { null }
        // Only the flag for the kind being created is raised. The finally block lowers it after
        // success and after failure alike.
        val busy = if (isChannel) isCreatingChannel else isCreatingGroup
        busy.value = true
        try {
            val response = container.api.createGroup(
                CreateGroupRequest(
                    name = name,
                    username = username,
                    type = targetKind.lowercase(),
                    visibility = channelVisibility,
                    commentsEnabled = channelCommentsEnabled,
                )
            )
            // Only the fields of the kind just created are reset. A channel's visibility goes back
            // to Public and its comments back to on.
            if (isChannel) {
                newChannelName.value = ""
                newChannelUsername.value = ""
                newChannelVisibility.value = ChannelVisibilityOption.Public
                newChannelCommentsEnabled.value = true
                showCreateChannelScreen.value = false
            } else {
                newGroupName.value = ""
                newGroupUsername.value = ""
                showCreateGroupDialog.value = false
            }
            showToast(context, if (isChannel) ChatsL10n.channelCreated() else ChatsL10n.groupCreated())
            onRefresh()
            // The group from the create response is opened directly, without a lookup in the list.
            onOpenChat(response.group)
        } catch (error: Exception) {
            // On failure the fields and the sheet are left as they are, so the user can retry with
            // the same input.
            showToast(context, ApiErrorParser.toMessage(error))
        } finally {
            busy.value = false
        }
    }

    /**
     * Sends a contact request to the owner of a code, with an optional first message; clears the
     * token dialogs when it went through. A chat the server opens at once is opened.
     */
    suspend fun sendPhoneRequest(
        tokenNormalized: String,
        container: AppContainer,
        onRefresh: () -> Unit,
        onOpenChat: (GroupDto) -> Unit,
        tokenInput: MutableState<String>,
        tokenRequestMessage: MutableState<String>,
        showTokenDialog: MutableState<Boolean>,
        showAttachMessagePrompt: MutableState<Boolean>,
        showRequestMessageDialog: MutableState<Boolean>,
        state: ChatsUiState,
        context: Context,
        initialMessage: String?,
    ) {
        try {
            val response = container.api.createPhoneContactRequest(
                CreatePhoneContactRequest(
                    handshakeCode = tokenNormalized,
                    message = initialMessage?.trim()?.ifBlank { null },
                )
            )
            // Both inputs and all three dialogs are cleared only after the request succeeds. A
            // failure leaves them open with their text.
            tokenInput.value = ""
            tokenRequestMessage.value = ""
            showTokenDialog.value = false
            showAttachMessagePrompt.value = false
            showRequestMessageDialog.value = false
            showToast(context, ChatsL10n.requestSent())
            onRefresh()
            // With no groupId, nothing opens beyond the toast. The lookup uses the state.chats
            // passed in; when that list lacks the id, a DM holding only the id is opened.
            response.groupId?.let { id -> onOpenChat(state.chats.firstOrNull { it.id == id } ?: GroupDto(id = id, isDm = true)) }
        } catch (error: Exception) {
            // When the parser yields a blank message, the generic sendFailed text is shown
            // instead.
            showToast(context, ApiErrorParser.toMessage(error).ifBlank { ChatsL10n.sendFailed() })
        }
    }

    /**
     * Looks a group up by its @username and shows its join preview; an unknown name says so.
     */
    suspend fun resolveGroupByUsername(
        container: AppContainer,
        isResolvingGroupByUsername: MutableState<Boolean>,
        groupByUsernameInput: MutableState<String>,
        context: Context,
        groupJoinInviteCode: MutableState<String>,
        groupJoinGroup: MutableState<PublicGroupDto?>,
        groupJoinPendingApproval: MutableState<Boolean>,
        showJoinGroupByUsernameSheet: MutableState<Boolean>,
        showGroupJoinPreview: MutableState<Boolean>,
    ) {
        // The input is trimmed before one leading @ is removed, so " @team " becomes "team".
        val username = groupByUsernameInput.value.trim().removePrefix("@")
        if (username.isBlank()) return
        isResolvingGroupByUsername.value = true
        try {
            val group = container.api.publicGroup(username)
            groupJoinGroup.value = group
            // Clearing an earlier invite token makes joinResolvedGroup join through joinChannel
            // rather than joinByInvite.
            groupJoinInviteCode.value = ""
            // A pending membership (checked case-insensitively) makes the preview show the request
            // as already sent.
            groupJoinPendingApproval.value = group.membershipState.equals("pending", ignoreCase = true)
            showJoinGroupByUsernameSheet.value = false
            showGroupJoinPreview.value = true
        } catch (error: Exception) {
            // Only an HTTP 404 gives the not-found text. Every other failure shows the generic
            // text, and the username sheet stays open.
            val notFound = (error as? HttpException)?.code() == 404
            showToast(context, if (notFound) ChatsL10n.groupByUsernameNotFound() else ChatsL10n.groupByUsernameFailed())
        } finally {
            isResolvingGroupByUsername.value = false
        }
    }

    /**
     * Resolves an invite token (or a link ending in one) to its group and shows the join preview;
     * joining then goes through the token.
     */
    suspend fun joinGroupByInviteToken(
        groupInviteTokenInput: MutableState<String>,
        showJoinGroupByTokenSheet: MutableState<Boolean>,
        container: AppContainer,
        onInviteCodeHandled: (String) -> Unit,
        onRefresh: () -> Unit,
        onOpenChat: (GroupDto) -> Unit,
        isResolvingInvitePreview: MutableState<Boolean>,
        channelJoinInviteCode: MutableState<String>,
        groupJoinInviteCode: MutableState<String>,
        channelJoinCommunity: MutableState<PublicProfileCommunityDto?>,
        showChannelJoinPreview: MutableState<Boolean>,
        groupJoinGroup: MutableState<PublicGroupDto?>,
        showGroupJoinPreview: MutableState<Boolean>,
        context: Context,
        invitePreview: MutableState<InvitePreviewResponseDto?>? = null,
    ) {
        // Only the part after the last slash is kept: a link ending "/join/abc" gives "abc", and a
        // bare token is kept whole. A trailing slash leaves it blank, so the method returns.
        val token = groupInviteTokenInput.value.trim().substringAfterLast('/')
        if (token.isBlank()) return
        isResolvingInvitePreview.value = true
        try {
            val resolved = container.api.invitePreview(token)
            // invitePreview is optional; when it is null, the resolved response is not stored.
            invitePreview?.value = resolved
            val preview = resolved.group
            // The invite preview is copied into a PublicGroupDto, so the same preview state and
            // joinResolvedGroup serve both the username lookup and the token lookup.
            groupJoinGroup.value = PublicGroupDto(
                id = preview.id,
                publicId = preview.publicId,
                username = preview.username,
                name = preview.name,
                description = preview.description,
                type = preview.type,
                visibility = preview.visibility,
                membersCount = preview.membersCount,
                isMember = preview.isMember,
                membershipState = preview.membershipState,
            )
            // Keeping the token makes joinResolvedGroup join through joinByInvite.
            groupJoinInviteCode.value = token
            groupInviteTokenInput.value = ""
            showJoinGroupByTokenSheet.value = false
            showGroupJoinPreview.value = true
            // onInviteCodeHandled runs only after a successful lookup, once the sheet has closed.
            onInviteCodeHandled(token)
        } catch (error: Exception) {
            // Every failure shows the same text; ApiErrorParser is not consulted here.
            showToast(context, ChatsL10n.groupByTokenFailed())
        } finally {
            isResolvingInvitePreview.value = false
        }
    }

    /**
     * Joins the previewed group, through the invite token when there is one; a group that asks
     * for approval leaves the request pending.
     */
    suspend fun joinResolvedGroup(
        container: AppContainer,
        groupJoinGroup: MutableState<PublicGroupDto?>,
        groupJoinIsJoining: MutableState<Boolean>,
        groupJoinInviteCode: MutableState<String>,
        groupJoinPendingApproval: MutableState<Boolean>,
        onRefresh: () -> Unit,
        onOpenChat: (GroupDto) -> Unit,
        showGroupJoinPreview: MutableState<Boolean>,
        context: Context,
    ) {
        // With no previewed group the method returns before the busy flag is set.
        val group = groupJoinGroup.value ?: return
        groupJoinIsJoining.value = true
        try {
            val code = groupJoinInviteCode.value.trim()
            // A non-blank code joins through the invite, taking the group id from the response and
            // falling back to the previewed id. A blank code joins the previewed group by its id.
            val (groupId, state) = if (code.isNotBlank()) {
                container.api.joinByInvite(code).let { (it.groupId ?: group.id) to it.state }
            } else {
                group.id to container.api.joinChannel(group.id).state
            }
            // Pending (any letter case) keeps the preview open and marks the request as sent. Any
            // other state opens the group.
            if (state.equals("pending", ignoreCase = true)) {
                groupJoinPendingApproval.value = true
                showToast(context, ChatsL10n.groupJoinRequestSent())
            } else {
                openJoinedGroup(
                    container, onRefresh, onOpenChat, showGroupJoinPreview, groupJoinGroup, groupJoinPendingApproval,
                    groupJoinInviteCode, groupId, group,
                )
            }
        } catch (error: Exception) {
            // When the parser yields a blank message, the join-failed text is shown instead.
            showToast(context, ApiErrorParser.toMessage(error).ifBlank { ChatsL10n.groupJoinPreviewJoinFailed() })
        } finally {
            groupJoinIsJoining.value = false
        }
    }

    /**
     * Joins the official community an invite offered, closes the invite and opens the community;
     * a failed join keeps the invite with the error shown.
     */
    suspend fun joinOfficialCommunity(
        container: AppContainer,
        onRefresh: () -> Unit,
        onOpenChat: (GroupDto) -> Unit,
        joinBusyState: MutableState<Boolean>,
        pendingInvite: MutableState<PublicProfileCommunityDto?>,
        context: Context,
        community: PublicProfileCommunityDto,
    ) {
        // The busy flag covers only the join call and the steps after it.
        joinBusyState.value = true
        try {
            container.api.joinChannel(community.id)
            // The invite is cleared only after the join succeeds, so a failure leaves it in place.
            pendingInvite.value = null
            onRefresh()
            // The chat is built locally as a channel with role "member"; nothing from the join
            // response is used.
            onOpenChat(GroupDto(id = community.id, name = community.name, avatar = community.avatar, type = "channel", role = "member"))
        } catch (error: Exception) {
            showToast(context, ApiErrorParser.toMessage(error).ifBlank { ChatsL10n.channelJoinPreviewJoinFailed() })
        } finally {
            joinBusyState.value = false
        }
    }

    /** Closes the join preview and opens the joined group. */
    fun openJoinedGroup(
        container: AppContainer,
        onRefresh: () -> Unit,
        onOpenChat: (GroupDto) -> Unit,
        showGroupJoinPreview: MutableState<Boolean>,
        groupJoinGroup: MutableState<PublicGroupDto?>,
        groupJoinPendingApproval: MutableState<Boolean>,
        groupJoinInviteCode: MutableState<String>,
        groupId: Int,
        group: PublicGroupDto,
    ) {
        // All four preview fields are cleared before the refresh, so the preview cannot reopen
        // with stale data.
        showGroupJoinPreview.value = false
        groupJoinGroup.value = null
        groupJoinPendingApproval.value = false
        groupJoinInviteCode.value = ""
        onRefresh()
        // groupId comes from the caller and can differ from group.id when the invite response
        // supplied one.
        onOpenChat(GroupDto(id = groupId, publicId = group.publicId, username = group.username, name = group.name, type = group.type))
    }

    /**
     * Redeems the previewed contact invite and opens the chat with its owner.
     */
    suspend fun redeemContactInvite(
        container: AppContainer,
        onRefresh: () -> Unit,
        onOpenChat: (GroupDto) -> Unit,
        contactInvitePreview: MutableState<ContactInvitePreviewResponseDto?>,
        contactInvitePreviewCode: MutableState<String?>,
        isRedeemingContactInvite: MutableState<Boolean>,
        context: Context,
        showContactInvitePreview: MutableState<Boolean>,
    ) {
        // Both the code and the preview must be present, otherwise the method returns without
        // setting the busy flag.
        val code = contactInvitePreviewCode.value ?: return
        val preview = contactInvitePreview.value ?: return
        isRedeemingContactInvite.value = true
        try {
            val response = container.api.redeemContactInvite(code)
            resolveContactInviteChat(
                container, response.chatId, preview, onRefresh, onOpenChat, showContactInvitePreview,
                contactInvitePreview, contactInvitePreviewCode,
            )
        } catch (error: Exception) {
            showToast(context, ApiErrorParser.toMessage(error).ifBlank { ChatsL10n.openChatFailed() })
        } finally {
            isRedeemingContactInvite.value = false
        }
    }

    /** The DM with an invite's owner as far as the preview tells it, until the list has it. */
    fun createContactInviteFallbackDm(chatId: Int, preview: ContactInvitePreviewResponseDto): GroupDto = GroupDto(
        id = chatId,
        name = preview.inviter.name ?: preview.inviter.username,
        isDm = true,
        peer = GroupPeerDto(id = preview.inviter.id ?: 0, publicId = preview.inviter.publicId, username = preview.inviter.username),
    )

    /** Copies a contact invite link (its url, else its code) to the clipboard. */
    fun copyLink(context: Context, onShowNotice: (String) -> Unit, link: ContactInviteLinkDto) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is labelled "invite".
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", link.url ?: link.code))
        onShowNotice(ProfileL10n.linkCopied())
    }

    /** Hands a contact invite link to the system share sheet. */
    fun shareLink(context: Context, link: ContactInviteLinkDto) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link.url ?: link.code)
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start when context is not an Activity.
        context.startActivity(Intent.createChooser(send, ProfileL10n.shareProfile()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Creates a contact invite link of the chosen type; a reusable one takes its number of uses
     * from the input (blank: the server's default).
     */
    fun createLink(
        scope: CoroutineScope,
        onShowNotice: (String) -> Unit,
        selectedType: MutableState<String>,
        reusableUsesInput: MutableState<String>,
        isSaving: MutableState<Boolean>,
        container: AppContainer,
        links: MutableState<List<ContactInviteLinkDto>>,
    ) {
        // The work runs in the caller's scope and this function returns at once. isSaving is set
        // inside the coroutine.
        scope.launch {
            isSaving.value = true
            try {
                // "ONE_TIME" sends null. Other types parse the input: "10" gives 10, while blank
                // or non-numeric input gives null.
                val maxUses = if (selectedType.value == "ONE_TIME") null else reusableUsesInput.value.trim().toIntOrNull()
                val link = container.api.createContactInviteLink(ContactInviteLinkCreateRequestDto(type = selectedType.value, maxUses = maxUses)).link
                // The new link is prepended, so the list stays newest first without a reload.
                links.value = listOf(link) + links.value
            } catch (error: Exception) {
                onShowNotice(ApiErrorParser.toMessage(error))
            } finally {
                isSaving.value = false
            }
        }
    }

    /** Revokes a contact invite link; it leaves the list. */
    fun deleteLink(
        scope: CoroutineScope,
        isSaving: MutableState<Boolean>,
        container: AppContainer,
        onShowNotice: (String) -> Unit,
        links: MutableState<List<ContactInviteLinkDto>>,
        link: ContactInviteLinkDto,
    ) {
        scope.launch {
            isSaving.value = true
            try {
                container.api.revokeContactInviteLink(link.id)
                // The link is removed by id only after the revoke succeeds; on failure it stays in
                // the list and a notice is shown.
                links.value = links.value.filterNot { it.id == link.id }
            } catch (error: Exception) {
                onShowNotice(ApiErrorParser.toMessage(error))
            } finally {
                isSaving.value = false
            }
        }
    }

    /**
     * Joins the group of an opened invite link through its token (a member just opens it) and
     * opens the chat; a group that asks for approval keeps the preview with the request sent.
     */
    suspend fun openResolvedInvite(
        container: AppContainer,
        onOpenChat: (GroupDto) -> Unit,
        onShowNotice: (String) -> Unit,
        preview: MutableState<InvitePreviewResponseDto?>,
    ) {
        val resolved = preview.value ?: return
        val group = resolved.group
        try {
            // A member skips the join call and joined stays null. The invite's token is used
            // first, then its code, and an empty string is sent when both are null.
            val joined = if (group.isMember == true) null else container.api.joinByInvite(resolved.invite.token ?: resolved.invite.code.orEmpty())
            // A null joined makes the check false, so a member goes straight to opening the chat.
            if (joined?.state.equals("pending", ignoreCase = true)) {
                onShowNotice(ChatsL10n.groupJoinRequestSent())
                return
            }
            preview.value = null
            // Clearing the preview closes it before opening. The id comes from the join response,
            // else from the previewed group.
            onOpenChat(GroupDto(id = joined?.groupId ?: group.id, publicId = group.publicId, username = group.username, name = group.name, type = group.type))
        } catch (error: Exception) {
            onShowNotice(ApiErrorParser.toMessage(error).ifBlank { ChatsL10n.groupJoinPreviewJoinFailed() })
        }
    }

    /**
     * Joins a public group or channel found by its @username or link (a member just opens it) and
     * opens the chat; a group that asks for approval keeps the preview with the request sent.
     */
    suspend fun openResolvedGroup(
        container: AppContainer,
        onOpenChat: (GroupDto) -> Unit,
        onShowNotice: (String) -> Unit,
        preview: MutableState<PublicGroupDto?>,
    ) {
        val group = preview.value ?: return
        try {
            // A member skips the join call, and the null state then leads straight to opening the
            // chat.
            val state = if (group.isMember == true) null else container.api.joinChannel(group.id).state
            if (state.equals("pending", ignoreCase = true)) {
                onShowNotice(ChatsL10n.groupJoinRequestSent())
                return
            }
            // The preview is cleared only for a non-pending result; a pending join returns above
            // and leaves it shown.
            preview.value = null
            onOpenChat(GroupDto(id = group.id, publicId = group.publicId, username = group.username, name = group.name, type = group.type))
        } catch (error: Exception) {
            onShowNotice(ApiErrorParser.toMessage(error).ifBlank { ChatsL10n.groupJoinPreviewJoinFailed() })
        }
    }
}
