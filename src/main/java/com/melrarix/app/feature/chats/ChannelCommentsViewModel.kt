/*
 * Keeps the comment thread under one channel post in step with the server and the realtime socket,
 * and exposes it as a ChatConversationUiState flow plus a separate comment count. Construction
 * joins the comment group, starts the socket collectors and loads the newest page; loadOlder then
 * prepends earlier pages. Sending shows an optimistic copy at once, which is swapped for the
 * server reply or removed on failure. Deletes and hides drop the message first and put it back if
 * the call fails. Successful loads and sends end with a read-sync for other users' messages.
 */
package com.melrarix.app.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.ChatMessageReferenceDto
import com.melrarix.app.core.model.ChatMessageSenderDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.MarkMessagesReadRequest
import com.melrarix.app.core.model.SendGroupMessageRequest
import com.melrarix.app.core.model.UpdateMessageRequest
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.core.network.MelrarixApiService
import com.melrarix.app.core.network.RealtimeSocketService
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChannelCommentsViewModel(
    private val api: MelrarixApiService,
    private val realtimeSocket: RealtimeSocketService,
    private val channel: GroupDto,
    private val currentUserId: Int,
    internal val postId: Int,
    initialCommentsCount: Int
) : ViewModel() {
    /**
     * Internal and mutable, so code outside the class can change the state directly; updates in
     * this class go through update so that concurrent coroutine changes are not lost.
     */
    internal val _uiState = MutableStateFlow(ChatConversationUiState())
    val uiState: StateFlow<ChatConversationUiState> = _uiState
    /**
     * A negative starting count is clamped, so for example -3 starts the count at 0.
     */
    internal val _commentCount = MutableStateFlow(initialCommentsCount.coerceAtLeast(0))
    val commentCount: StateFlow<Int> = _commentCount
    /**
     * Comments live in the channel's discussion group when it has one, and otherwise in the
     * channel's own group. Delete, hide, read-sync and socket membership all use this id, while
     * loading and sending use channel.id and postId.
     */
    internal val commentGroupId = channel.discussionGroupId ?: channel.id
    /**
     * Lets only one mark-read request run at a time; it is set just before the request is launched
     * and cleared after it ends, whether or not it failed.
     */
    private var readSyncInFlight = false

    /**
     * Join happens before the collectors start, and refresh comes last, so the first page is
     * loaded while live events are already being received.
     */
    init {
        if (commentGroupId > 0) {
            realtimeSocket.joinGroup(commentGroupId)
        }
        observeRealtime()
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { api.channelComments(channel.id, postId, limit = 50) }
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            messages = response.messages.sortedBy { item -> item.createdAt ?: "" },
                            errorMessage = null,
                            hasMoreBefore = response.hasMoreBefore == true
                        )
                    }
                    // Uses the server total when there is one; otherwise it falls back to the size
                    // of this page, which may be below the true total.
                    setCommentCount(response.total ?: response.messages.size)
                    syncReadIfNeeded()
                }
                .onFailure { error ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = ApiErrorParser.toMessage(error)) }
                }
        }
    }

    fun loadOlder() {
        // With an empty list there is no anchor id, so nothing is loaded; the id of the first
        // message is used because the list is kept sorted oldest first.
        val oldestId = _uiState.value.messages.firstOrNull()?.id ?: return
        if (_uiState.value.isLoadingOlder) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingOlder = true, errorMessage = null) }
            runCatching { api.channelComments(channel.id, postId, limit = 50, beforeId = oldestId) }
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(
                            isLoadingOlder = false,
                            messages = (response.messages + it.messages).distinctBy { item -> item.clientMessageId ?: "server-${item.id}" }.sortedBy { chatItem -> chatItem.createdAt ?: "" },
                            errorMessage = null,
                            hasMoreBefore = response.hasMoreBefore == true
                        )
                    }
                    // If the server gives no total, the current count stays as it is.
                    setCommentCount(response.total ?: _commentCount.value)
                    syncReadIfNeeded()
                }
                .onFailure { error ->
                    _uiState.update { it.copy(isLoadingOlder = false, errorMessage = ApiErrorParser.toMessage(error)) }
                }
        }
    }

    fun updateDraft(value: String) {
        _uiState.update { it.copy(draftMessage = value) }
    }

    fun beginReply(message: ChatMessageDto) {
        // A reply and an edit are exclusive; starting a reply drops any edit in progress but keeps
        // the draft text.
        _uiState.update { it.copy(replyToMessage = message, editingMessage = null) }
    }

    fun cancelReply() {
        _uiState.update { it.copy(replyToMessage = null) }
    }

    fun beginEdit(message: ChatMessageDto) {
        // The message text is copied into the draft, so sendMessage later sends the edited text as
        // the new content.
        _uiState.update {
            it.copy(
                draftMessage = message.content,
                replyToMessage = null,
                editingMessage = message,
                errorMessage = null
            )
        }
    }

    fun cancelEdit() {
        _uiState.update { it.copy(draftMessage = "", editingMessage = null) }
    }

    fun sendMessage() {
        val content = _uiState.value.draftMessage.trim()
        // While editing, the reply path is never reached; a blank draft or a send already in
        // progress makes the call do nothing.
        _uiState.value.editingMessage?.let { editableMessage ->
            if (content.isBlank() || _uiState.value.isSending) return
            editMessageInternal(editableMessage, content)
            return
        }
        val replyTarget = _uiState.value.replyToMessage
        if (content.isBlank() || _uiState.value.isSending) return
        val clientMessageId = UUID.randomUUID().toString()
        // Optimistic message gets a temporary negative id until the server answers
        val pendingMessage = ChatMessageDto(
            id = -System.currentTimeMillis().toInt().coerceAtLeast(1),
            clientMessageId = clientMessageId,
            groupId = commentGroupId,
            chatId = commentGroupId,
            parentChannelPostId = postId,
            content = content,
            createdAt = OffsetDateTime.now().toString(),
            sender = ChatMessageSenderDto(currentUserId, null, null),
            replyTo = replyTarget?.toReference()
        )
        // The draft, reply and edit state are cleared before the request starts, so the input is
        // empty while the request is in flight.
        _uiState.update {
            it.copy(
                isSending = true,
                messages = (it.messages + pendingMessage).sortedBy { chatItem -> chatItem.createdAt ?: "" },
                draftMessage = "",
                replyToMessage = null,
                editingMessage = null,
                errorMessage = null
            )
        }

        viewModelScope.launch {
            runCatching {
                api.sendChannelComment(
                    channelId = channel.id,
                    postId = postId,
                    body = SendGroupMessageRequest(
                        content,
                        replyTarget?.id?.takeIf { it > 0 },
                        null,
                        clientMessageId
                    )
                )
            }.onSuccess { response ->
                _uiState.update {
                    it.copy(
                        isSending = false,
                        messages = it.messages.map { message ->
                            if (message.clientMessageId == clientMessageId || message.id == pendingMessage.id) response.data else message
                        }.sortedBy { chatItem -> chatItem.createdAt ?: "" },
                        errorMessage = null
                    )
                }
                // Adds one to the local count rather than reading a total from the reply.
                setCommentCount(_commentCount.value + 1)
                syncReadIfNeeded()
            }.onFailure { error ->
                _uiState.update {
                    // On failure the optimistic copy is removed, and the text and reply target are
                    // put back so the user can send again.
                    it.copy(
                        isSending = false,
                        messages = it.messages.filterNot { message ->
                            message.clientMessageId == clientMessageId || message.id == pendingMessage.id
                        },
                        draftMessage = content,
                        replyToMessage = replyTarget,
                        errorMessage = ApiErrorParser.toMessage(error)
                    )
                }
            }
        }
    }

    private fun editMessageInternal(editableMessage: ChatMessageDto, content: String) {
        // A message still pending, with an id of 0 or below, cannot be edited; the call returns
        // and leaves the draft and editing state as they were.
        if (editableMessage.id <= 0 || _uiState.value.isSending) return
        _uiState.update { it.copy(isSending = true, draftMessage = "", editingMessage = null, errorMessage = null) }
        viewModelScope.launch {
            runCatching {
                api.updateMessage(
                    messageId = editableMessage.id,
                    body = UpdateMessageRequest(content = content)
                )
            }.onSuccess { response ->
                _uiState.update {
                    // Nothing was changed optimistically, so the old text stays visible until the
                    // server answers. The reply then replaces the row with the same id, or the row
                    // with the same non-blank clientMessageId.
                    it.copy(
                        isSending = false,
                        messages = it.messages.map { message ->
                            if (message.id == response.data.id || (!response.data.clientMessageId.isNullOrBlank() && message.clientMessageId == response.data.clientMessageId)) {
                                response.data
                            } else {
                                message
                            }
                        }.sortedBy { chatItem -> chatItem.createdAt ?: "" },
                        errorMessage = null
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // The message list is not touched here, because the old content was never
                    // replaced; only the draft and edit mode come back.
                    it.copy(
                        isSending = false,
                        draftMessage = content,
                        editingMessage = editableMessage,
                        errorMessage = ApiErrorParser.toMessage(error)
                    )
                }
            }
        }
    }

    fun deleteMessage(message: ChatMessageDto) {
        // Removal runs first, so a message with an id of 0 or below is only removed locally with
        // no server call. If nothing matched, the call stops and the count stays as it is.
        if (!removeMessageLocally(message) || message.id <= 0) return
        viewModelScope.launch {
            runCatching { api.deleteGroupMessage(commentGroupId, message.id) }
                .onSuccess {
                    // The count drops only after the server confirms, and is clamped at 0.
                    setCommentCount((_commentCount.value - 1).coerceAtLeast(0))
                }
                .onFailure { error ->
                restoreMessageIfNeeded(message, error)
            }
        }
    }

    fun hideMessageForMe(message: ChatMessageDto) {
        if (!removeMessageLocally(message) || message.id <= 0) return
        viewModelScope.launch {
            runCatching { api.hideGroupMessage(commentGroupId, message.id) }
                .onFailure { error ->
                restoreMessageIfNeeded(message, error)
            }
        }
    }

    private fun observeRealtime() {
        viewModelScope.launch {
            // collectLatest cancels the previous block on each connection change, and the group is
            // joined again on each reconnect.
            realtimeSocket.isConnected.collectLatest { connected ->
                observeRealtimeReadState(connected)
                if (connected && commentGroupId > 0) {
                    realtimeSocket.joinGroup(commentGroupId)
                }
            }
        }
        viewModelScope.launch { realtimeSocket.newMessages.collectLatest { observeRealtimeMessageAdded(it) } }
        viewModelScope.launch { realtimeSocket.updatedMessages.collectLatest { observeRealtimeMessageEdited(it) } }
        // A message that deleteMessage already removed is not found there, so the count drops once.
        viewModelScope.launch { realtimeSocket.messageDeletedEvents.collectLatest { observeRealtimeMessageDeleted(it) } }
    }

    internal fun syncReadIfNeeded() {
        if (readSyncInFlight) return
        // Collects server-side ids of messages from other senders whose readByMe is not true, so
        // null counts as unread.
        val unreadIds = _uiState.value.messages.asSequence()
            .filter { message -> message.id > 0 && message.sender.id != currentUserId && message.readByMe != true }
            .map { it.id }
            .distinct()
            .toList()
        if (unreadIds.isEmpty()) return
        readSyncInFlight = true
        viewModelScope.launch {
            runCatching {
                val response = api.markGroupMessagesRead(commentGroupId, MarkMessagesReadRequest(unreadIds))
                // An empty answer from the server falls back to the ids that were sent, so those
                // messages are still marked read.
                val ids = response.messageIds.takeIf { it.isNotEmpty() } ?: unreadIds
                _uiState.update { current ->
                    current.copy(messages = current.messages.map { message -> if (ids.contains(message.id)) message.copy(readByMe = true) else message })
                }
            }
            // runCatching swallows failures, so the flag is always cleared; messages still unread
            // are retried on the next call.
            readSyncInFlight = false
        }
    }

    private fun removeMessageLocally(message: ChatMessageDto): Boolean {
        val current = _uiState.value.messages
        // Matches by id, or by clientMessageId when that is not blank, so an optimistic copy and
        // its server version are both removed.
        val next = current.filterNot { item ->
            item.id == message.id || (!message.clientMessageId.isNullOrBlank() && item.clientMessageId == message.clientMessageId)
        }
        // Returns false when nothing matched, and callers then skip the server request.
        if (next.size == current.size) return false
        _uiState.update {
            it.copy(
                messages = next,
                replyToMessage = it.replyToMessage.takeIf { replyTarget -> replyTarget?.id != message.id },
                editingMessage = it.editingMessage.takeIf { editTarget -> editTarget?.id != message.id },
                errorMessage = null
            )
        }
        return true
    }

    private fun restoreMessageIfNeeded(message: ChatMessageDto, error: Throwable) {
        _uiState.update { current ->
            if (current.messages.any { item -> item.id == message.id || (!message.clientMessageId.isNullOrBlank() && item.clientMessageId == message.clientMessageId) }) {
                current.copy(errorMessage = ApiErrorParser.toMessage(error))
            } else {
                current.copy(
                    messages = (current.messages + message).sortedBy { chatItem -> chatItem.createdAt ?: "" },
                    errorMessage = ApiErrorParser.toMessage(error)
                )
            }
        }
    }

    internal fun setCommentCount(value: Int) {
        // Every count change goes through here, so the count never goes below 0.
        _commentCount.value = value.coerceAtLeast(0)
    }

    private fun ChatMessageDto.toReference(): ChatMessageReferenceDto =
        ChatMessageReferenceDto(
            id = id,
            content = content,
            sender = sender
        )

    override fun onCleared() {
        // Leaves the group even when commentGroupId is 0 or below, although init joins only
        // positive ids.
        realtimeSocket.leaveGroup(commentGroupId)
        super.onCleared()
    }

    companion object {
        fun factory(
            container: AppContainer,
            channel: GroupDto,
            currentUserId: Int,
            postId: Int,
            initialCommentsCount: Int
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is not checked, so this factory always builds a ChannelCommentsViewModel
            // and casts it to the requested type.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChannelCommentsViewModel(
                    api = container.api,
                    realtimeSocket = container.realtimeSocket,
                    channel = channel,
                    currentUserId = currentUserId,
                    postId = postId,
                    initialCommentsCount = initialCommentsCount
                ) as T
        }
    }
}
