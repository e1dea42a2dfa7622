/*
 * Holds the state of one open group or DM chat in a single MutableStateFlow that the screen reads
 * through uiState, and every action and realtime event changes it with update and copy. On
 * creation it joins the socket room, shows cached messages, replaces them with the server's newest
 * page, and starts one collector for each socket event stream. Local actions such as send, edit,
 * delete, hide and react change the list at once, then settle or undo the change when the API call
 * returns. After loads, sends and removals the list is written back to ChatCacheStore, and unread
 * messages from others are marked read through syncReadIfNeeded.
 */
package com.melrarix.app.feature.chats

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrarix.app.core.cache.ChatCacheStore
import com.melrarix.app.core.media.ChatAttachmentUploader
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.ChatMessageReferenceDto
import com.melrarix.app.core.model.ChatMessageSenderDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.MarkMessagesReadRequest
import com.melrarix.app.core.model.MessageReactionDto
import com.melrarix.app.core.model.PendingChatAttachment
import com.melrarix.app.core.model.SendGroupMessageRequest
import com.melrarix.app.core.model.UpdateMessageRequest
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.core.network.MelrarixApiService
import com.melrarix.app.core.network.RealtimeSocketService
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One open chat: history (cache first, then the server, older pages on demand), send / edit /
 * delete / hide / reply, read receipts, typing, peer presence and reactions. The realtime handlers
 * live in the ChatConversationViewModel* extension files.
 */
class ChatConversationViewModel(
    internal val api: MelrarixApiService,
    private val socket: RealtimeSocketService,
    internal val chatCacheStore: ChatCacheStore,
    private val attachmentUploader: ChatAttachmentUploader,
    private val group: GroupDto,
    internal val currentUserId: Int,
) : ViewModel() {
    /**
     * Internal so that extension functions in the same module can update it, while screens only
     * get the read-only uiState.
     */
    internal val _uiState = MutableStateFlow(ChatConversationUiState())
    val uiState: StateFlow<ChatConversationUiState> = _uiState
    internal val groupId = group.id
    /**
     * Set only when isDm is true and a peer exists. Otherwise it is null, canObservePeerPresence
     * returns false and no presence is ever fetched.
     */
    internal val peerId: Int? = group.peer?.id?.takeIf { group.isDm == true }
    internal var hadRealtimeConnection = false
    /**
     * Lets syncReadIfNeeded keep at most one mark-read request out at a time.
     */
    private var readSyncInFlight = false

    init {
        // Only positive group ids join the socket room, and onCleared uses the same check to leave
        // it.
        if (groupId > 0) socket.joinGroup(groupId)
        viewModelScope.launch {
            val cached = chatCacheStore.readMessages(groupId)
            // The cache is shown only if nothing has filled the list yet, so messages added by the
            // collectors below while readMessages was suspended are not replaced by cached data.
            if (cached.isNotEmpty() && _uiState.value.messages.isEmpty()) {
                _uiState.update { it.copy(messages = sortMessages(cached)) }
            }
            // Runs after the cache is shown, so cached history is visible while the network call
            // is out. Presence is fetched only after refresh has returned.
            refresh()
            if (canObservePeerPresence()) refreshPeerPresence()
        }
        // Each socket stream gets its own coroutine, and all of them end when viewModelScope is
        // cancelled.
        viewModelScope.launch { socket.isConnected.collect { onRealtimeConnectionChanged(it) } }
        viewModelScope.launch { socket.newMessages.collect { onMessageReceived(it) } }
        viewModelScope.launch { socket.updatedMessages.collect { onMessageUpdated(it) } }
        viewModelScope.launch { socket.messageReadEvents.collect { onMessageRead(it) } }
        viewModelScope.launch { socket.typingEvents.collect { onTypingChanged(it) } }
        viewModelScope.launch { socket.presenceEvents.collect { handlePresenceEvent(it) } }
        viewModelScope.launch { socket.historyClearedEvents.collect { handleHistoryCleared(it) } }
        viewModelScope.launch { socket.messageDeletedEvents.collect { handleMessageDeleted(it) } }
        viewModelScope.launch { socket.postCommentCountEvents.collect { handlePostCommentCount(it) } }
    }

    /** Reloads the newest page; pending local messages (id <= 0) stay in the list. */
    internal suspend fun refresh() {
        // errorMessage is cleared first so that an earlier failure does not stay on screen during
        // the reload.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        // Only entries with id <= 0 survive next to the new page, so older pages fetched by
        // loadOlder are dropped and hasMoreBefore is reset from this response. For example, a list
        // holding ids 1..80 plus a pending -42 becomes the server's page plus -42.
        runCatching { api.groupMessages(groupId) }
            .onSuccess { response ->
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        messages = sortMessages(response.messages + state.messages.filter { it.id <= 0 }),
                        hasMoreBefore = response.hasMoreBefore == true,
                    )
                }
                // Persists the list read back from state, so kept pending entries are cached too,
                // then marks any newly loaded messages from others as read.
                persistMessages(_uiState.value.messages)
                syncReadIfNeeded()
            }
            .onFailure { error -> _uiState.update { it.copy(isLoading = false, errorMessage = ApiErrorParser.toMessage(error)) } }
    }

    /** Fetches the page before the oldest server message and merges it in, dropping duplicates. */
    fun loadOlder() {
        val state = _uiState.value
        // Returns when there is no server message yet (an empty list or only pending entries),
        // since there is no beforeId to page from.
        val oldestId = state.messages.filter { it.id > 0 }.minOfOrNull(chatMessageIdOf) ?: return
        // isLoadingOlder turns away a second request while one is out. hasMoreBefore becomes false
        // once the server reports no earlier page.
        if (state.isLoadingOlder || !state.hasMoreBefore) return
        // Set before launching, so a call made before the coroutine runs is already stopped by the
        // check above.
        _uiState.update { it.copy(isLoadingOlder = true) }
        viewModelScope.launch {
            // The merge reads the current list inside update, so messages added by realtime events
            // during the call are kept. On failure isLoadingOlder is reset so that paging can be
            // tried again.
            runCatching { api.groupMessages(groupId, beforeId = oldestId) }
                .onSuccess { response ->
                    _uiState.update { current ->
                        current.copy(
                            isLoadingOlder = false,
                            messages = sortMessages(mergeMessages(response.messages, current.messages)),
                            hasMoreBefore = response.hasMoreBefore == true,
                        )
                    }
                    persistMessages(_uiState.value.messages)
                }
                .onFailure { error -> _uiState.update { it.copy(isLoadingOlder = false, errorMessage = ApiErrorParser.toMessage(error)) } }
        }
    }

    fun updateDraft(value: String) {
        _uiState.update { it.copy(draftMessage = value) }
        // Every draft change sends a typing signal: stop when the text is blank or whitespace,
        // start otherwise.
        if (value.isBlank()) socket.typingStop(groupId) else socket.typingStart(groupId)
    }

    fun beginReply(message: ChatMessageDto) {
        // Reply and edit exclude each other. Starting a reply drops any edit in progress and
        // leaves the draft text as it is.
        _uiState.update { it.copy(replyToMessage = message, editingMessage = null) }
    }

    fun cancelReply() {
        _uiState.update { it.copy(replyToMessage = null) }
    }

    fun beginEdit(message: ChatMessageDto) {
        // Puts the message text into the draft, replacing whatever was typed, and drops any reply
        // target.
        _uiState.update { it.copy(draftMessage = message.content, replyToMessage = null, editingMessage = message, errorMessage = null) }
    }

    fun cancelEdit() {
        // The draft is cleared too, because it held the text being edited.
        _uiState.update { it.copy(draftMessage = "", editingMessage = null) }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /** Adds picked files to the composer, or puts them in place of the ones there. */
    fun addPendingAttachments(attachments: List<PendingChatAttachment>, replaceExisting: Boolean) {
        // With replaceExisting the list becomes exactly attachments; otherwise they are appended
        // after the current ones. Either way errorMessage is cleared.
        _uiState.update { state ->
            state.copy(pendingAttachments = if (replaceExisting) attachments else state.pendingAttachments + attachments, errorMessage = null)
        }
    }

    fun removePendingAttachment(attachment: PendingChatAttachment) {
        // List minus an element removes only its first equal occurrence.
        _uiState.update { state -> state.copy(pendingAttachments = state.pendingAttachments - attachment) }
    }

    /** Sends a recorded voice message at once, with the current reply target. */
    fun sendVoice(draft: RecordedVoiceDraft) {
        // deleteAfterUpload makes send delete the recording file after a successful send. If the
        // send fails, the file stays and the voice entry is added to pendingAttachments.
        val voice = PendingChatAttachment(
            uri = Uri.fromFile(draft.file),
            displayName = draft.file.name,
            mimeType = "audio/mp4",
            type = "VOICE",
            fileSize = draft.file.length(),
            durationSec = draft.durationSec,
            deleteAfterUpload = true,
        )
        // Sent with empty text, so send keeps the typed draft. Because this list is not the
        // composer's own list, send leaves pendingAttachments alone.
        send("", listOf(voice))
    }

    /** Sends the draft with the pending attachments, or saves it as an edit while a message is being edited. */
    fun sendMessage() {
        val state = _uiState.value
        val content = state.draftMessage.trim()
        // Checked before the edit branch as well, so neither an edit nor a send starts while one
        // is out. send checks again because sendVoice reaches it directly.
        if (state.isSending) return
        // While editing, this always returns. Blank text leaves the edit open and does nothing;
        // any other text saves the edit instead of sending a new message.
        state.editingMessage?.let { if (content.isNotBlank()) editMessage(it, content); return }
        // Attachments alone are enough to send. For example, a draft of "  " with no attachments
        // is ignored.
        if (content.isBlank() && state.pendingAttachments.isEmpty()) return
        // Passes the composer's own list instance, so send can tell by reference that it has to
        // clear and restore it.
        send(content, state.pendingAttachments)
    }

    /**
     * Attachments are uploaded first (ChatAttachmentUploader), then the message goes out with them;
     * on failure the draft, the reply target and the attachments come back with the error.
     */
    private fun send(content: String, attachments: List<PendingChatAttachment>) {
        val state = _uiState.value
        if (state.isSending) return
        socket.typingStop(groupId)
        // Captured now because replyToMessage is cleared in the update below.
        val replyTarget = state.replyToMessage
        // The pending entry gets this clientMessageId, which is also sent in the request. Its id
        // is the negated current milliseconds modulo Int.MAX_VALUE, so it is at most 0: refresh
        // keeps it, and removeThen and editMessage ignore it.
        val clientMessageId = UUID.randomUUID().toString()
        // Shown at once under a temporary negative id until the server's copy replaces it.
        val pending = ChatMessageDto(
            id = -(System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
            clientMessageId = clientMessageId,
            groupId = groupId,
            content = content,
            createdAt = Instant.now().toString(),
            sender = ChatMessageSenderDto(currentUserId),
            replyTo = replyTarget?.let { ChatMessageReferenceDto(it.id, it.content, it.sender) },
        )
        // Taken from the same snapshot as the checks above, so a failure can put back exactly what
        // the composer held.
        val draftBefore = state.draftMessage
        val pendingBefore = state.pendingAttachments
        // Clears the composer up front. The draft is cleared only when text is sent, the
        // attachments only when they are the composer's own list by reference, and the reply
        // target always.
        _uiState.update {
            it.copy(
                isSending = true,
                isPreparingAttachment = attachments.isNotEmpty(),
                messages = sortMessages(it.messages + pending),
                draftMessage = if (content.isBlank()) it.draftMessage else "",
                pendingAttachments = if (attachments === pendingBefore) emptyList() else it.pendingAttachments,
                replyToMessage = null,
                errorMessage = null,
            )
        }
        viewModelScope.launch {
            runCatching {
                // Uploads run one after another in list order. If any upload throws, no message is
                // sent and the whole send takes the failure path.
                val uploaded = attachments.map { attachment ->
                    attachmentUploader.upload(attachment.uri, attachment.type, attachment.durationSec)
                }
                // A reply target whose id is not positive is sent as null, and an empty upload
                // list is also sent as null.
                api.sendGroupMessage(groupId, SendGroupMessageRequest(content, replyTarget?.id?.takeIf { it > 0 }, uploaded.takeIf { it.isNotEmpty() }, clientMessageId))
            }.onSuccess { response ->
                attachments.filter { it.deleteAfterUpload }.forEach { attachment -> attachment.uri.path?.let { path -> File(path).delete() } }
                // Files marked deleteAfterUpload were deleted just above, and only on success. On
                // failure the pending entry is removed and the attachments are restored: the
                // composer's list by reference, any other list appended to the current one.
                _uiState.update { current ->
                    // The realtime copy may have arrived first: then the pending entry is just dropped.
                    val others = current.messages.filterNot { it.id == pending.id || matchesMessageIdentity(it, response.data) }
                    current.copy(isSending = false, isPreparingAttachment = false, messages = sortMessages(others + response.data))
                }
                // The cache is written only after the server's copy is in the list, never for the
                // pending entry alone.
                persistMessages(_uiState.value.messages)
            }.onFailure { error ->
                _uiState.update { current ->
                    current.copy(
                        isSending = false,
                        isPreparingAttachment = false,
                        messages = current.messages.filterNot { it.id == pending.id },
                        draftMessage = draftBefore,
                        pendingAttachments = if (attachments === pendingBefore) pendingBefore else current.pendingAttachments + attachments,
                        replyToMessage = replyTarget,
                        errorMessage = ApiErrorParser.toMessage(error),
                    )
                }
            }
        }
    }

    private fun editMessage(message: ChatMessageDto, content: String) {
        // Pending messages cannot be edited. sendMessage has already returned, so the edit mode
        // stays open.
        if (message.id <= 0) return
        // The draft and edit mode are cleared at once. A failure restores both, with the new text,
        // so the edit can be retried.
        _uiState.update { it.copy(isSending = true, draftMessage = "", editingMessage = null) }
        viewModelScope.launch {
            runCatching { api.updateMessage(message.id, UpdateMessageRequest(content)) }
                .onSuccess { response ->
                    _uiState.update { it.copy(isSending = false) }
                    // The server's updated copy goes through the same handler as a realtime
                    // update, so both paths change the list in the same way.
                    onMessageUpdated(response.data)
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(isSending = false, draftMessage = content, editingMessage = message, errorMessage = ApiErrorParser.toMessage(error))
                    }
                }
        }
    }

    /** Deletes for everyone; the message leaves the list at once and comes back on failure. */
    fun deleteMessage(message: ChatMessageDto) {
        removeThen(message) { api.deleteGroupMessage(groupId, message.id) }
    }

    /** Hides the message for this user only. */
    fun hideMessageForMe(message: ChatMessageDto) {
        removeThen(message) { api.hideGroupMessage(groupId, message.id) }
    }

    private fun removeThen(message: ChatMessageDto, call: suspend () -> Unit) {
        // Local entries (id <= 0) are ignored and no server call is made.
        if (message.id <= 0) return
        // Also drops the message as the reply or edit target. These two are not restored if the
        // call fails.
        _uiState.update { state ->
            state.copy(
                messages = state.messages.filterNot { it.id == message.id },
                replyToMessage = state.replyToMessage?.takeIf { it.id != message.id },
                editingMessage = state.editingMessage?.takeIf { it.id != message.id },
            )
        }
        // The cache is updated before the server call returns.
        persistMessages(_uiState.value.messages)
        viewModelScope.launch {
            // On failure the message is merged back into the current list, so changes made in the
            // meantime stay.
            runCatching { call() }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(messages = sortMessages(mergeMessages(listOf(message), state.messages)), errorMessage = ApiErrorParser.toMessage(error))
                }
            }
        }
    }

    /**
     * A user keeps one reaction a message: tapping the selected emoji takes it back, another emoji
     * replaces it. The change shows at once; toggleReactionInState settles it with the server.
     */
    fun toggleReaction(message: ChatMessageDto, emoji: String) {
        val normalizedEmoji = emoji.trim()
        // A blank emoji or a pending message does nothing.
        if (normalizedEmoji.isEmpty() || message.id <= 0) return
        val previousReactions = message.reactions.orEmpty()
        val alreadySelected = previousReactions.any { it.emoji == normalizedEmoji && it.me == true }
        // The user's other current reaction, if any. It is passed on so that toggleReactionInState
        // can tell a swap from a plain add.
        val replacementEmoji = previousReactions.firstOrNull { it.me == true && it.emoji != normalizedEmoji }?.emoji
        // For example, with A (count 2, me) and B (count 1), tapping B gives A 1 and B 2 (me), and
        // tapping A gives A 1 and B 1. A count that reaches 0 is removed.
        val optimistic = previousReactions
            .map { if (it.me == true) it.copy(count = it.count - 1, me = false) else it }
            .let { list ->
                if (alreadySelected) list
                else if (list.any { it.emoji == normalizedEmoji }) list.map { if (it.emoji == normalizedEmoji) it.copy(count = it.count + 1, me = true) else it }
                else list + MessageReactionDto(normalizedEmoji, 1, me = true)
            }
            .filter { it.count > 0 }
        // An empty result is stored as null rather than as an empty list.
        _uiState.update { state ->
            state.copy(messages = state.messages.map { if (it.id == message.id) it.copy(reactions = optimistic.takeIf { r -> r.isNotEmpty() }) else it })
        }
        // previousReactions goes along so the server step can settle or revert the change. This
        // optimistic list is not written to the cache here.
        viewModelScope.launch { toggleReactionInState(alreadySelected, message, normalizedEmoji, replacementEmoji, previousReactions) }
    }

    /** Marks others' unread messages read; one call at a time, later calls pick up what's left. */
    internal fun syncReadIfNeeded() {
        if (readSyncInFlight) return
        // Only server messages (id > 0) from other users that are not yet marked read.
        val unreadIds = _uiState.value.messages
            .filter { it.id > 0 && it.sender.id != currentUserId && it.isRead != true }
            .map(unreadIdSelector)
        if (unreadIds.isEmpty()) return
        readSyncInFlight = true
        viewModelScope.launch {
            val synced = runCatching {
                val response = api.markGroupMessagesRead(groupId, MarkMessagesReadRequest(unreadIds))
                // If the server returns no ids, every requested id is treated as read.
                val ids = response.messageIds.takeIf { it.isNotEmpty() } ?: unreadIds
                _uiState.update { state -> state.copy(messages = state.messages.map { if (it.id in ids) it.copy(isRead = true) else it }) }
            }.isSuccess
            // Reset whether the call succeeded or not. After a failure no retry happens here; the
            // ids wait for the next call.
            readSyncInFlight = false
            // Messages that arrived while this call was out were turned away above: take them now.
            if (synced) syncReadIfNeeded()
        }
    }

    internal fun canObservePeerPresence(): Boolean = peerId != null

    internal suspend fun refreshPeerPresence() {
        // Does nothing outside DMs. A failed call leaves the last known presence in place.
        val id = peerId ?: return
        runCatching { api.userPresence(id) }.onSuccess { presence -> _uiState.update { it.copy(peerPresence = presence) } }
    }

    /** A channel post's comment counter, from post:commented. */
    internal fun updateCommentCount(postId: Int, count: Int) {
        // A message matches on its channelPostId, or on its own id when that is null. For example,
        // a message with channelPostId 12 is updated for postId 12 whatever its id is.
        _uiState.update { state ->
            state.copy(messages = state.messages.map { if ((it.channelPostId ?: it.id) == postId) it.copy(commentsCount = count) else it })
        }
    }

    internal fun persistMessages(messages: List<ChatMessageDto>) {
        // Each call launches its own write of the list it was given. Write failures are caught and
        // do not reach the UI.
        viewModelScope.launch { runCatching { chatCacheStore.replaceMessages(groupId, messages) } }
    }

    override fun onCleared() {
        // Stops typing and leaves the room only under the same condition under which init joined
        // it.
        if (groupId > 0) {
            socket.typingStop(groupId)
            socket.leaveGroup(groupId)
        }
        super.onCleared()
    }
}
