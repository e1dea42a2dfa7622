/*
 * Shows one video's comments in a modal sheet whose state lives in remembered holders created here
 * and handed by reference to loadCommentsPage, loadComments, sendFeedComment and
 * CommentItemContent, which read and write them. The first page is fetched once per mediaId, and
 * later pages come from the Load more row while a cursor remains. Replies are kept apart from the
 * top-level list in maps keyed by comment id. Scrolling or tapping the list puts the keyboard away
 * through two paths that share one timestamp holder.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CommentCursorDto
import com.melrarix.app.core.model.MediaCommentDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A video's comments: newest first, a page at a time, with a field that posts a comment or,
 * after Reply, an answer filed under its thread; the count goes back through onCommentCountChanged.
 */
@Composable
internal fun FeedCommentsSheet(
    container: AppContainer,
    mediaId: Int,
    commentsCount: Int,
    onCommentCountChanged: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The actions toast and write state once their network call returns: back on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Skipping the partial state makes the sheet open at full height, with no half-open stop on
    // the way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val isLoading = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    // Null means there is no later page to fetch; the Load more row below is shown only while it
    // is non-null.
    val nextCursor = remember { mutableStateOf<CommentCursorDto?>(null) }
    val comments = remember { mutableStateOf<List<MediaCommentDto>>(emptyList()) }
    val inputText = remember { mutableStateOf("") }
    // Handed to the rows through CommentItemContent and cleared by tapping the reply-to label;
    // while it is null no reply label is shown.
    val replyTarget = remember { mutableStateOf<MediaCommentDto?>(null) }
    val isSending = remember { mutableStateOf(false) }
    // Seeded from commentsCount on first composition only: remember has no key, so a later
    // commentsCount from the caller does not replace it.
    val totalCount = remember { mutableStateOf(commentsCount) }
    // These four maps are keyed by comment id and reach the rows through CommentItemContent;
    // deleteComment drops a removed comment's own entry from repliesByRoot and its id from the
    // thread it was filed under.
    val repliesByRoot = remember { mutableStateMapOf<Int, List<MediaCommentDto>>() }
    val expandedReplies = remember { mutableStateMapOf<Int, Boolean>() }
    val replyLoading = remember { mutableStateMapOf<Int, Boolean>() }
    val replyCursors = remember { mutableStateMapOf<Int, CommentCursorDto?>() }
    val highlightedCommentId = remember { mutableStateOf<Int?>(null) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The keyboard's bottom inset in pixels, 0 while it is hidden; it keys the scroll effect and
    // the tap handler, so both restart with the new value when the keyboard opens or closes.
    val imeBottomPadding = WindowInsets.ime.getBottom(LocalDensity.current).toFloat()
    val lastImeDismissAtMs = remember { mutableLongStateOf(0L) }
    val listState = rememberLazyListState()
    // Scrolling the list puts the keyboard away, as a tap on it does.
    LaunchedEffect(listState, imeBottomPadding) {
        snapshotFlow { listState.isScrollInProgress }.collect(ImeDismissCollector(imeBottomPadding, focusManager, keyboardController, lastImeDismissAtMs))
    }
    val dismiss = remember(sheetState) { DismissSheetAction(scope, sheetState, onDismiss) }
    // Keyed on mediaId: the first page is loaded when the sheet appears and again only if the same
    // sheet is shown for another video.
    LaunchedEffect(mediaId) { loadCommentsPage(isLoading, isLoadingMore, nextCursor, container, mediaId, comments, context) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("feed_comments_sheet")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${FeedL10n.commentsTitle()} ${totalCount.value}", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = dismiss, content = commentsCloseIcon)
            }
            // weight with fill = false lets the list take at most the height left over but shrink
            // to its content, so the reply label and input row stay below it.
            LazyColumn(
                Modifier.weight(1f, fill = false).pointerInput(imeBottomPadding) {
                    dismissImeOnTap(imeBottomPadding, focusManager, keyboardController, lastImeDismissAtMs)
                },
                state = listState,
            ) {
                // The empty text waits for loading to finish, so during the first fetch an empty
                // list shows nothing instead of the empty message.
                if (comments.value.isEmpty() && !isLoading.value) item { Text(FeedL10n.commentsEmpty()) }
                val itemContent = CommentItemContent(
                    comments.value, repliesByRoot, expandedReplies, replyLoading, replyCursors, comments, scope, container, context, mediaId,
                    highlightedCommentId, replyTarget,
                )
                // Rows are keyed by comment id, so removing a comment, as deleteComment does,
                // keeps each remaining row's state with its own comment.
                items(comments.value.size, key = CommentItemsKey({ it.id }, comments.value), contentType = CommentItemsContentType(CommentItemsNoKey, comments.value)) { index -> itemContent.invoke(this, index) }
                if (nextCursor.value != null) item {
                    TextButton(
                        onClick = { scope.launch { loadComments(isLoading, isLoadingMore, nextCursor, container, mediaId, comments, context, true) } },
                        content = commentsLoadMoreButtonText,
                    )
                }
            }
            // Tapping the label clears the reply target; a user without a username shows an empty
            // name.
            replyTarget.value?.let { target ->
                Text(
                    FeedL10n.commentsReplyTo(target.user.username.orEmpty()),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.clickable { replyTarget.value = null },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = inputText.value,
                    onValueChange = { inputText.value = it },
                    placeholder = { Text(FeedL10n.commentsPlaceholder()) },
                    modifier = Modifier.weight(1f).testTag("feed_comment_input"),
                )
                // The button stays off for empty or whitespace-only text, such as three spaces,
                // and while a send is running; the text is trimmed when it is sent.
                IconButton(
                    enabled = inputText.value.isNotBlank() && !isSending.value,
                    onClick = {
                        scope.launch {
                            sendFeedComment(
                                container, mediaId, inputText.value.trim(), context, inputText, replyTarget, isSending, totalCount,
                                comments, repliesByRoot, expandedReplies, onCommentCountChanged, isLoading, isLoadingMore, nextCursor,
                            )
                        }
                    },
                    modifier = Modifier.testTag("feed_comment_send"),
                ) { Icon(Icons.AutoMirrored.Rounded.Send, null) }
            }
        }
    }
}
