/*
 * Runs the whole feed search screen from remembered state that lives as long as this composable
 * stays in composition. One effect loads the explore list once, and another restarts the search
 * each time the query text changes. The tab row only switches which branch fills the single
 * LazyColumn. All three tabs read the same user and video lists. Taps launch follow toggles and
 * page loads on a Main-bound scope. videoRows turns any video list into two-item rows with stable
 * keys for the Top and Videos tabs.
 */
package com.melrarix.app.ui.feed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FeedCursorDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Feed search: users and videos for the typed query (searched 300 ms after the last key),
 * in three tabs. Top shows the first users and the videos, or before a query the explore list;
 * Users and Videos show all of their kind. Rows follow users and open profiles and videos.
 */
@Composable
internal fun FeedSearchScreen(
    container: AppContainer,
    currentUser: UserDto,
    onBack: () -> Unit,
    onOpenMedia: (ProfileMediaItemDto) -> Unit,
    onOpenProfile: (FeedSearchUserResult) -> Unit,
    onFollowStateChanged: (Int, Boolean) -> Unit,
) {
    // Coroutines launched from taps run on the main thread and are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val query = remember { mutableStateOf("") }
    val tab = remember { mutableStateOf(FeedSearchTab.Top) }
    val userResults = remember { mutableStateOf<List<FeedSearchUserResult>>(emptyList()) }
    val videoResults = remember { mutableStateOf<List<ProfileMediaItemDto>>(emptyList()) }
    // The paging position for search videos is kept apart from topCursor, so paging the results
    // never moves the explore list's position.
    val videoCursor = remember { mutableStateOf<FeedCursorDto?>(null) }
    val isLoadingVideos = remember { mutableStateOf(false) }
    // This value is handed only to feedSearchDebouncedSearch, so the tabs switch to results only
    // when that call writes it, not on each keystroke.
    val lastSearchTerm = remember { mutableStateOf("") }
    val topItems = remember { mutableStateOf<List<ProfileMediaItemDto>>(emptyList()) }
    val isLoadingTop = remember { mutableStateOf(false) }
    val topCursor = remember { mutableStateOf<FeedCursorDto?>(null) }
    // System back goes to the same onBack as the toolbar arrow.
    BackHandler(onBack = onBack)
    // Keyed on Unit, so the explore list starts loading once when the screen appears, not on
    // recomposition.
    LaunchedEffect(Unit) { loadTopFeedForList(isLoadingTop, topCursor, container, topItems) }
    // Each change of the text cancels the running coroutine and starts a new one, so a search for
    // an older query is dropped before it can finish.
    LaunchedEffect(query.value) {
        feedSearchDebouncedSearch(query, userResults, videoResults, videoCursor, lastSearchTerm, topItems, isLoadingTop, topCursor, container)
    }
    // Row content hands over untyped items, and anything that is not a ProfileMediaItemDto is
    // ignored here.
    val openMedia: (Any?) -> Unit = { (it as? ProfileMediaItemDto)?.let(onOpenMedia) }
    // The Top tab and the Users tab use different toggle helpers, but both are given userResults,
    // the list that both tabs render.
    val toggleFollowTop: (FeedSearchUserResult) -> Unit = { result ->
        scope.launch { toggleFollowForUser(result, currentUser, container, onFollowStateChanged, userResults) }
    }
    val toggleFollowRow: (FeedSearchUserResult) -> Unit = { result ->
        scope.launch { toggleFollowForResult(result, currentUser, container, onFollowStateChanged, userResults) }
    }
    // The query state itself is passed, not its value, so the helper reads the text as it is when
    // the page is requested.
    val loadMoreVideos: () -> Unit = { scope.launch { loadMoreVideosForList(query, isLoadingVideos, videoCursor, container, videoResults) } }
    // An empty last search term, as before the first search, shows the explore list on Top and the
    // empty-query hints on Users and Videos.
    val searched = lastSearchTerm.value.isNotEmpty()

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).testTag("feed_search_screen")) {
        Row(Modifier.fillMaxWidth().padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("feed_search_back"), content = searchBackIcon)
            // Writing the query here changes the key of the effect above, which restarts the
            // search.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = searchPlaceholderText,
                leadingIcon = searchLeadingIcon,
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("feed_search_input"),
            )
        }
        Row(Modifier.fillMaxWidth()) {
            // The enum order gives the tab order Top, Users, Videos. With weight 1f each tab takes
            // a third of the row.
            FeedSearchTab.entries.forEach { value ->
                val label = when (value) {
                    FeedSearchTab.Top -> FeedL10n.searchTop()
                    FeedSearchTab.Users -> FeedL10n.searchUsers()
                    FeedSearchTab.Videos -> FeedL10n.searchVideos()
                }
                // Only the text colour marks the selected tab.
                Text(
                    label,
                    color = if (tab.value == value) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f).clickable { tab.value = value }.padding(12.dp).testTag("feed_search_tab_${value.name}"),
                )
            }
        }
        // weight(1f) gives the list all the height left below the search field and the tab row.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            when (tab.value) {
                FeedSearchTab.Top -> {
                    item(content = searchTopTabHeadSpacer)
                    // At most three users are shown here. For example, seven results show three
                    // rows and then the show-all row.
                    if (searched && userResults.value.isNotEmpty()) {
                        item { Text(FeedL10n.searchUsersSection(), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp)) }
                        userResults.value.take(3).forEach { result ->
                            item(key = "top_user_${result.user.id}") {
                                FeedSearchUserRow(
                                    result, currentUser.id, FeedSearchToggleFollowAction(toggleFollowTop, result),
                                    FeedSearchOpenProfileAction(onOpenProfile, result), Modifier.padding(horizontal = 16.dp),
                                )
                            }
                        }
                        // Show all only switches to the Users tab and loads nothing.
                        item { Row(Modifier.clickable { tab.value = FeedSearchTab.Users }.padding(16.dp)) { searchShowAllText() } }
                    }
                    // After a search, the video results and their cursor are used. Before one, the
                    // explore list pages through loadTopFeed, called with true.
                    val source = if (searched) videoResults.value else topItems.value
                    val loadMore: () -> Unit = if (searched) loadMoreVideos else {
                        { scope.launch { loadTopFeed(isLoadingTop, topCursor, container, topItems, true) } }
                    }
                    // The empty item waits while the explore list is loading, so it does not show
                    // before the first page arrives.
                    if (source.isEmpty() && !isLoadingTop.value) item(content = searchTopEmptyItem)
                    // The Top tab always passes false for isLoadingMore, whatever the load state.
                    videoRows(source, openMedia, loadMore, top = true, isLoadingMore = false)
                    item(content = searchTopTabTailSpacer)
                }
                FeedSearchTab.Users -> {
                    item(content = searchResultsHeadSpacer)
                    val users = userResults.value
                    // The checks run in order: no search gives the query hint, an empty list gives
                    // the no-results hint, and anything else gives one item per user.
                    when {
                        !searched -> item { FeedSearchPlaceholder(FeedL10n.searchUsersEmptyQuery()) }
                        users.isEmpty() -> item { FeedSearchPlaceholder(FeedL10n.searchUsersEmptyResults()) }
                        else -> {
                            val content = FeedSearchUsersTabItemContent(users, currentUser.id, toggleFollowRow, onOpenProfile)
                            // Each item is keyed by its user's id, so rows keep their state when
                            // the list changes order.
                            items(
                                users.size,
                                key = FeedSearchUsersTabKey({ _, it -> (it as FeedSearchUserResult).user.id }, users),
                                contentType = FeedSearchUsersTabContentType(users),
                            ) { index -> content.invoke(this, index) }
                        }
                    }
                    item(content = searchResultsTailSpacer)
                }
                FeedSearchTab.Videos -> {
                    item(content = searchResultsHeadSpacer)
                    when {
                        !searched -> item { FeedSearchPlaceholder(FeedL10n.searchVideosEmptyQuery()) }
                        videoResults.value.isEmpty() -> item { FeedSearchPlaceholder(FeedL10n.searchVideosEmptyResults()) }
                        else -> videoRows(videoResults.value, openMedia, loadMoreVideos, top = false, isLoadingMore = isLoadingVideos.value)
                    }
                    item(content = searchResultsTailSpacer)
                }
            }
        }
    }
}

/** The two-column rows of a video list; the last row asks for the next page. */
private fun LazyListScope.videoRows(
    source: List<ProfileMediaItemDto>,
    openMedia: (Any?) -> Unit,
    loadMore: () -> Unit,
    top: Boolean,
    isLoadingMore: Boolean,
) {
    // Pairs the videos for two columns. For example, five videos give rows of 2, 2 and 1. Rows are
    // typed Any? so the shared item content can take them.
    val rows: List<Any?> = source.chunked(2)
    // A row is keyed by its first video's id. chunked never makes an empty chunk, so first()
    // always has an element. For ids a, b, c the keys are "row_a" and "row_c".
    val rowKey: (Int, Any?) -> Any = { _, row -> "row_${(row as List<*>).filterIsInstance<ProfileMediaItemDto>().first().id}" }
    // Top rows use content that gets no loading flag, while Videos rows also get isLoadingMore.
    if (top) {
        val content = FeedSearchTopTabItemContent(rows, openMedia, source, loadMore)
        items(rows.size, key = FeedSearchTopTabKey(rowKey, rows), contentType = FeedSearchTopTabContentType(rows)) { index ->
            content.Content(this, index)
        }
    } else {
        val content = FeedSearchVideosTabItemContent(rows, openMedia, source, isLoadingMore, loadMore)
        items(rows.size, key = FeedSearchVideosTabKey(rowKey, rows), contentType = FeedSearchVideosTabContentType(rows)) { index ->
            content.invoke(this, index)
        }
    }
}
