/*
 * Builds the feed around remembered holders that are passed by reference to free functions such as
 * refreshFeed, FeedLoadAction, publishItem and the report, hide and delete actions, which read and
 * write them. The pager shows shown: the whole item list on For You, or only the items whose owner
 * is in followedOwnerIds on Following. Sheets, dialogs and the menu open by storing a video id and
 * close by clearing it; the comments, manage and donate ones look their video up in items on every
 * composition, so a video that leaves items takes its open sheet with it. Overlays for recording,
 * sound, search and profiles are composed after the feed column, and while any is open the play
 * flag handed to the current page's player is false.
 */
package com.melrarix.app.ui.feed

import android.content.Intent
import android.view.TextureView
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FeedCursorDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.ProfileMediaStatsDto
import com.melrarix.app.core.model.ProfileMediaUserActionsDto
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.core.network.LogMediaViewRequestDto
import com.melrarix.app.ui.profile.PublicProfileScreen
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Both launches run side by side in the receiver scope. Alpha finishes after 110 + 260 = 370 ms
 * and scale after 180 + 120 = 300 ms.
 */
private fun CoroutineScope.doubleTapLikeBurstAnimations(
    alpha: Animatable<Float, AnimationVector1D>,
    scale: Animatable<Float, AnimationVector1D>,
) {
    // Alpha rises to 0.88 and fades out; scale, snapped to 0.6 by the caller, overshoots to 1.08
    // and settles at 0.96, where it stays until the next burst snaps it back.
    launch {
        alpha.animateTo(0.88f, animationSpec = tween(durationMillis = 110))
        alpha.animateTo(0f, animationSpec = tween(durationMillis = 260))
    }
    launch {
        scale.animateTo(1.08f, animationSpec = tween(durationMillis = 180))
        scale.animateTo(0.96f, animationSpec = tween(durationMillis = 120))
    }
}

private suspend fun logMediaViewInBackground(
    container: AppContainer,
    mediaId: Int,
    sessionId: String,
) {
    // Any failure is dropped so that view logging can never throw into the feed. Each call sends a
    // new random UUID.
    runCatching {
        container.api.logMediaView(
            mediaId,
            LogMediaViewRequestDto(
                UUID.randomUUID().toString(),
                5000,
                true,
                sessionId,
                "feed",
            ),
        )
    }
}

/**
 * Returns at once without waiting. The block runs in a child coroutine of this scope.
 */
private fun CoroutineScope.runBlockSuspending(block: suspend () -> Unit) {
    launch {
        block()
    }
}

/**
 * The Feed tab: For You shows the whole feed, Following only the videos of owners the user
 * follows; one video a page in a vertical pager, each page that comes into view is logged as
 * a view. The side column likes, reposts, shares, donates hearts and opens the comments; its menu reports another user's video,
 * then offers to hide that author, or manages or deletes one's own. A tap pauses and resumes the
 * playing video; the top bar opens search and the recorder, a video's sound line its sound page.
 * [openItem], a video opened from elsewhere (a notification), leads the loaded feed, with its
 * comments open when [openComments].
 */
@Composable
fun FeedScreen(
    container: AppContainer,
    currentUser: UserDto,
    modifier: Modifier = Modifier,
    openItem: ProfileMediaItemDto? = null,
    openComments: Boolean = false,
) {
    val context = LocalContext.current
    // The actions toast and write state once their network call returns: back on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // isLoading, isLoadingMore and nextCursor are the paging state shared by refreshFeed and
    // FeedLoadAction; isLoading also picks the spinner while nothing is shown.
    val isLoading = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val nextCursor = remember { mutableStateOf<FeedCursorDto?>(null) }
    // Every video the screen knows, in feed order; the Following tab filters it, and likes,
    // reposts, saves and comment counts hand their changed item to publishItem together with it.
    val items = remember { mutableStateOf<List<ProfileMediaItemDto>>(emptyList()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val hydratedOwnerIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Owner ids the Following tab keeps; search and the profile screen add or remove ids here when
    // the user follows or unfollows.
    val followedOwnerIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val fullscreenItem = remember { mutableStateOf<ProfileMediaItemDto?>(null) }
    // These ids open the comments sheet, the action menu, the delete dialog, the donate dialog and
    // the manage sheet; null means closed.
    val commentsTargetId = remember { mutableStateOf<Int?>(null) }
    val menuTargetId = remember { mutableStateOf<Int?>(null) }
    val deleteTargetId = remember { mutableStateOf<Int?>(null) }
    val donateTargetId = remember { mutableStateOf<Int?>(null) }
    val manageTargetId = remember { mutableStateOf<Int?>(null) }
    // rememberSaveable keeps search, the sound page, the recorder and the tab across configuration
    // changes and process recreation, while the other targets use plain remember and start over.
    val searchOpen = rememberSaveable { mutableStateOf(false) }
    val publicProfileUserId = remember { mutableStateOf<Int?>(null) }
    // Id of the video to page to after openInFeed; the counter changes on every open so that
    // opening the same video twice still reruns the scroll effect.
    val openedFromSearchId = remember { mutableStateOf<Int?>(null) }
    val openedFromSearchCount = remember { mutableIntStateOf(0) }
    val soundPageId = rememberSaveable { mutableStateOf<Int?>(null) }
    val recordOpen = rememberSaveable { mutableStateOf(false) }
    val publishJobs = FeedPublishProgressStore.jobs.collectAsState()
    // Set to an owner id to show the hide-author dialog; every dialog button clears it.
    val hideAfterReportOwnerId = remember { mutableStateOf<Int?>(null) }
    // The point the burst heart is centred on; it and the trigger are handed to the page's tap
    // handler.
    val likeBurstCenter = remember { mutableStateOf(Offset.Zero) }
    // A new value starts a burst; the effect ignores 0, its starting value.
    val likeBurstTrigger = remember { mutableIntStateOf(0) }
    val likeBurstAlpha = remember { Animatable(0f) }
    val likeBurstScale = remember { Animatable(1f) }
    // Shared by all pages and handed to each page's player and tap handler; a page change resets
    // it, and while true the current page shows the play icon.
    val userPausedPlayback = remember { mutableStateOf(false) }
    val playerPlaying = remember { mutableStateOf(false) }
    // One map for every page's player, keyed by video id, so it outlives any single page.
    val knownVideoAspectRatios = remember { mutableStateMapOf<Int, Float>() }
    // One id per screen instance, sent with every view logged from it.
    val sessionId = remember { UUID.randomUUID().toString() }
    var tab by rememberSaveable { mutableStateOf(FeedTab.ForYou) }
    val showError: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    // Runs refreshFeed in the screen's scope and returns at once; used on first show and by the
    // retry button.
    val refresh: () -> Unit = {
        scope.launch {
            refreshFeed(isLoading, isLoadingMore, nextCursor, container, items, errorMessage, currentUser, hydratedOwnerIds, followedOwnerIds, context)
        }
    }
    val loadMore = FeedLoadAction(isLoading, isLoadingMore, nextCursor, container, items, errorMessage, currentUser, hydratedOwnerIds, followedOwnerIds, context)

    // On Following only videos whose owner id is in followedOwnerIds are shown; the pager, the
    // current id and the page lookups all index into this list, not into items.
    val shown = if (tab == FeedTab.ForYou) items.value else items.value.filter { it.owner.id in followedOwnerIds.value }
    val pagerState = rememberPagerState { shown.size }
    LaunchedEffect(openItem) {
        // Without an opened item the feed just refreshes; refresh launches in the screen scope, so
        // this effect ends at once.
        if (openItem == null) return@LaunchedEffect refresh()
        // Shown at once, then found in the loaded feed (or put at its head) and paged to.
        items.value = listOf(openItem)
        // For You is forced so that shown equals items and the index found below is a pager index.
        tab = FeedTab.ForYou
        // Awaited here, unlike refresh(), so the lines below see the loaded list.
        refreshFeed(isLoading, isLoadingMore, nextCursor, container, items, errorMessage, currentUser, hydratedOwnerIds, followedOwnerIds, context)
        // If the loaded feed lacks the video it goes back in front, so the search below always
        // finds it.
        if (items.value.none { it.id == openItem.id }) items.value = listOf(openItem) + items.value
        val index = items.value.indexOfFirst { it.id == openItem.id }
        // The pager's page count catches up with items only on a later composition; waiting until
        // it exceeds the index keeps scrollToPage from landing short, so index 3 waits for 4
        // pages.
        snapshotFlow { pagerState.pageCount }.first { it > index }
        pagerState.scrollToPage(index)
        // Opening comments last puts the sheet over the video already on screen.
        if (openComments) commentsTargetId.value = openItem.id
    }
    // Null when the list is empty or the page index is beyond it.
    val currentId = shown.getOrNull(pagerState.currentPage)?.id
    // Reruns whenever the video at the current page changes. With 10 shown videos, pages 8 and 9
    // meet currentPage >= size - 2 and call loadMore, once per page change.
    LaunchedEffect(currentId) {
        currentId ?: return@LaunchedEffect
        // A pause belongs to the video it was made on; the next page plays.
        userPausedPlayback.value = false
        // Logged in the screen's scope, so paging on before the call returns doesn't cancel it.
        scope.runBlockSuspending { logMediaViewInBackground(container, currentId, sessionId) }
        // Two videos before the end the next page is fetched.
        if (pagerState.currentPage >= shown.size - 2) loadMore()
    }
    // A video opened from search or a sound page leads the For You list; the pager goes to it.
    val openInFeed: (ProfileMediaItemDto) -> Unit = { media ->
        searchOpen.value = false
        soundPageId.value = null
        tab = FeedTab.ForYou
        items.value = listOf(media) + items.value.filterNot { it.id == media.id }
        openedFromSearchId.value = media.id
        openedFromSearchCount.intValue++
    }
    // A published video leads the feed; a failed publish says why.
    LaunchedEffect(Unit) {
        // Collected in a child coroutine so the failure collection on the next line runs alongside
        // it instead of after it.
        launch { FeedPublishProgressStore.publishedEvents.collect(PrependItemCollector(items)) }
        FeedPublishProgressStore.failureEvents.collect(ToastCollector(context))
    }
    // Reads shown from the composition that started it; since openInFeed forces For You and puts
    // the video first, the index is 0 there, and a negative index, as before any open, leaves the
    // pager where it is.
    LaunchedEffect(openedFromSearchId.value, openedFromSearchCount.intValue) {
        val index = shown.indexOfFirst { it.id == openedFromSearchId.value }
        if (index >= 0) pagerState.scrollToPage(index)
    }
    LaunchedEffect(likeBurstTrigger.intValue) {
        if (likeBurstTrigger.intValue == 0) return@LaunchedEffect
        // A new trigger value restarts this effect and cancels the last burst's animations, and
        // the snap starts every burst from 0.6 scale.
        likeBurstScale.snapTo(0.6f)
        doubleTapLikeBurstAnimations(likeBurstAlpha, likeBurstScale)
    }

    Column(modifier.fillMaxSize().background(Color.Black).testTag("feed_screen")) {
        Box(Modifier.fillMaxWidth()) {
            Row(Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.Center) {
                // Following is listed first, so it sits left of For You; the selected tab is full
                // white and the other 60% opaque.
                listOf(FeedTab.Following to FeedL10n.following(), FeedTab.ForYou to FeedL10n.forYou()).forEach { (value, label) ->
                    Text(
                        text = label,
                        color = if (tab == value) Color.White else Color.White.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.clickable { tab = value }.padding(12.dp).testTag("feed_tab_${value.name}"),
                    )
                }
            }
            IconButton(onClick = { recordOpen.value = true }, modifier = Modifier.align(Alignment.CenterStart).testTag("feed_record_open")) {
                Icon(Icons.Rounded.Videocam, FeedL10n.record(), tint = Color.White)
            }
            IconButton(onClick = { searchOpen.value = true }, modifier = Modifier.align(Alignment.CenterEnd).testTag("feed_search_open")) {
                Icon(Icons.Rounded.Search, FeedL10n.search(), tint = Color.White)
            }
        }
        // Only the first unfinished publish job shows; its progress, a fraction, becomes a whole
        // percent, so 0.437 shows 43 and a null progress 0.
        publishJobs.value.firstOrNull { !it.isTerminal }?.let { job ->
            Text(
                FeedL10n.publishProgress(((job.progress ?: 0f) * 100).toInt()),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag("feed_publish_progress"),
            )
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val error = errorMessage.value
            // The branches run in order: spinner while loading with nothing to show, error with
            // retry, empty text, then the pager; an error shows only while shown is empty.
            if (shown.isEmpty() && isLoading.value) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else if (shown.isEmpty() && error != null) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error, color = Color.White)
                    Box(
                        Modifier.background(MaterialTheme.colorScheme.primary, MaterialTheme.shapes.large)
                            .clickable { refresh() }.testTag("feed_retry"),
                    ) { ComposableSingletonsFeedScreen.retryButtonText() }
                }
            } else if (shown.isEmpty()) {
                // The empty text depends on the tab, so an empty Following list can coexist with a
                // full For You list.
                Text(
                    text = if (tab == FeedTab.Following) FeedL10n.followingEmpty() else FeedL10n.emptyTitle(),
                    color = Color.White,
                    modifier = Modifier.align(Alignment.Center).testTag("feed_empty"),
                )
            } else VerticalPager(state = pagerState, key = { shown[it].id }) { page ->
                val item = shown[page]
                // Only the current page gets a video surface, the paused icon and the heart burst;
                // other pages show just their captions and buttons.
                val isCurrentPage = page == pagerState.currentPage
                // Missing user actions count as not liked and not reposted.
                val liked = item.userActions?.liked == true
                val reposted = item.userActions?.reposted == true
                // Remembered per video id and filled in by the AndroidView factory below, which
                // only runs on the current page.
                val textureView = remember(item.id) { mutableStateOf<TextureView?>(null) }
                // These five open states make the play flag passed to the player false; the menu,
                // the manage sheet and the dialogs are not among them.
                val overlayOpen = searchOpen.value || recordOpen.value || soundPageId.value != null || publicProfileUserId.value != null || commentsTargetId.value != null
                val exoPlayer = rememberFeedPagePlayer(
                    container, item, isCurrentPage, isCurrentPage && !overlayOpen, userPausedPlayback, textureView, playerPlaying, knownVideoAspectRatios,
                )
                val handler = DetailTapGestureHandler(
                    isCurrentPage, item, container, likeBurstCenter, likeBurstTrigger, {}, items, context, scope, exoPlayer, userPausedPlayback,
                )
                // The pointer handler restarts whenever the item, the current-page flag or the
                // player changes, so it never acts on a stale player.
                Box(Modifier.fillMaxSize().testTag("feed_item_${item.id}").pointerInput(item, isCurrentPage, exoPlayer) { with(handler) { invoke() } }) {
                    if (isCurrentPage) {
                        AndroidView(factory = { TextureView(it).also { view -> textureView.value = view } }, modifier = Modifier.fillMaxSize())
                        // An empty tagged box that exists only while the player reports playing,
                        // for tests to find.
                        if (playerPlaying.value) Box(Modifier.testTag("feed_playing_${item.id}"))
                        if (userPausedPlayback.value) {
                            Icon(
                                Icons.Rounded.PlayArrow,
                                null,
                                tint = Color.White.copy(alpha = 0.8f),
                                modifier = Modifier.align(Alignment.Center).size(72.dp).testTag("feed_paused_${item.id}"),
                            )
                        }
                    }
                    Column(Modifier.align(Alignment.BottomStart).padding(16.dp).fillMaxWidth(0.75f)) {
                        Text("@${item.owner.username.orEmpty()}", color = Color.White, style = MaterialTheme.typography.titleSmall)
                        Text(item.caption.orEmpty(), color = Color.White, modifier = Modifier.testTag("feed_caption_${item.id}"))
                        // The sound line shows only for videos with a sound; a missing title or
                        // owner falls back to FeedL10n texts, and a tap opens the sound page by
                        // id.
                        item.sound?.let { sound ->
                            Text(
                                "\u266B ${sound.title ?: FeedL10n.soundTitle()} · @${sound.owner?.username ?: FeedL10n.soundOwnerFallback()}",
                                color = Color.White,
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.clickable { soundPageId.value = sound.id }.padding(vertical = 6.dp).testTag("feed_sound_${item.id}"),
                            )
                        }
                    }
                    Column(
                        Modifier.align(Alignment.BottomEnd).padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // toggleLike gets this one item, hands the first changed item to
                        // publishItem, reports errors as toasts and runs its work in the screen
                        // scope.
                        IconButton(
                            onClick = {
                                toggleLike(listOf(item), item.id, { it.firstOrNull()?.let { changed -> publishItem({}, items, changed) } }, showError, { block -> scope.launch { block() } }, container)
                            },
                            modifier = Modifier.testTag("feed_like_${item.id}"),
                        ) {
                            Icon(if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, null, tint = if (liked) Color(0xFFFF3B5C) else Color.White)
                        }
                        Text("${item.stats?.likesCount ?: 0}", color = Color.White, modifier = Modifier.testTag("feed_likes_${item.id}"))
                        IconButton(
                            onClick = {
                                scope.launch {
                                    // The icon and count change only after the server answers, not
                                    // before.
                                    runCatching { container.api.repostMedia(item.id) }
                                        .onSuccess { response ->
                                            val now = response.reposted ?: !reposted
                                            val stats = item.stats ?: ProfileMediaStatsDto()
                                            // The count moves only if the state changed: going
                                            // from not reposted to reposted with 3 reposts gives
                                            // 4, an answer equal to the old state changes nothing,
                                            // and coerceAtLeast keeps 0 from going to -1.
                                            val delta = if (now == reposted) 0 else if (now) 1 else -1
                                            // A media object in the response is used as it is;
                                            // only without one is the local copy built.
                                            publishItem({}, items, response.media ?: item.copy(
                                                userActions = (item.userActions ?: ProfileMediaUserActionsDto()).copy(reposted = now),
                                                stats = stats.copy(repostsCount = (stats.repostsCount + delta).coerceAtLeast(0)),
                                            ))
                                        }
                                        .onFailure { showError(ApiErrorParser.toMessage(it)) }
                                }
                            },
                            modifier = Modifier.testTag("feed_repost_${item.id}"),
                        ) {
                            Icon(Icons.Rounded.Repeat, null, tint = if (reposted) Color(0xFF22C55E) else Color.White)
                        }
                        Text("${item.stats?.repostsCount ?: 0}", color = Color.White, modifier = Modifier.testTag("feed_reposts_${item.id}"))
                        IconButton(onClick = { commentsTargetId.value = item.id }, modifier = Modifier.testTag("feed_comments_${item.id}")) {
                            Icon(Icons.Rounded.ChatBubble, FeedL10n.commentsTitle(), tint = Color.White)
                        }
                        Text("${item.stats?.commentsCount ?: 0}", color = Color.White, modifier = Modifier.testTag("feed_comments_count_${item.id}"))
                        // Shares the string from bestFeedPlayableUrl as plain text through the
                        // system chooser.
                        IconButton(
                            onClick = {
                                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, item.bestFeedPlayableUrl())
                                context.startActivity(Intent.createChooser(send, FeedL10n.share()))
                            },
                            modifier = Modifier.testTag("feed_share_${item.id}"),
                        ) { Icon(Icons.Rounded.Share, FeedL10n.share(), tint = Color.White) }
                        // The golden heart sends the default donation, after a confirmation when the hearts
                        // settings ask for one.
                        DonateHeartButton(
                            onClick = {
                                if (container.appSettingsStore.heartsFeedConfirmDonation) donateTargetId.value = item.id
                                else scope.launch { donateToVideo(container, item, container.appSettingsStore.heartsFeedDefaultDonationAmount, context) }
                            },
                            modifier = Modifier.padding(vertical = 4.dp).size(44.dp).testTag("feed_donate_${item.id}"),
                        )
                        // The Box anchors the dropdown to this button.
                        Box {
                            IconButton(onClick = { menuTargetId.value = item.id }, modifier = Modifier.testTag("feed_more_${item.id}")) {
                                Icon(Icons.Rounded.MoreVert, FeedL10n.actionSheetTitle(), tint = Color.White)
                            }
                            // Only the page whose id matches menuTargetId expands its menu, so at
                            // most one menu is open.
                            DropdownMenu(expanded = menuTargetId.value == item.id, onDismissRequest = { menuTargetId.value = null }) {
                                // Owners get manage and delete; anyone else gets report. Each
                                // choice first closes the menu.
                                if (item.owner.id == currentUser.id) {
                                    DropdownMenuItem(
                                        text = { Text(FeedL10n.manageVideo()) },
                                        onClick = { menuTargetId.value = null; manageTargetId.value = item.id },
                                        modifier = Modifier.testTag("feed_menu_manage"),
                                    )
                                    DropdownMenuItem(
                                        text = { Text(FeedL10n.deleteVideo()) },
                                        onClick = { menuTargetId.value = null; deleteTargetId.value = item.id },
                                        modifier = Modifier.testTag("feed_menu_delete"),
                                    )
                                } else {
                                    // reportMediaAction gets hideAfterReportOwnerId, the holder
                                    // whose value shows the hide-author dialog below.
                                    DropdownMenuItem(
                                        text = { Text(FeedL10n.report()) },
                                        onClick = {
                                            menuTargetId.value = null
                                            scope.launch { reportMediaAction(container, item, currentUser, context, hideAfterReportOwnerId) }
                                        },
                                        modifier = Modifier.testTag("feed_menu_report"),
                                    )
                                }
                            }
                        }
                    }
                    // Offset by half the 96 dp size, 48 dp, so the icon's centre lands on the tap
                    // point; scale and alpha follow the burst animations.
                    if (isCurrentPage) {
                        Icon(
                            Icons.Rounded.Favorite,
                            null,
                            tint = Color(0xFFFF3B5C),
                            modifier = Modifier
                                .offset { IntOffset(likeBurstCenter.value.x.toInt() - 48.dp.roundToPx(), likeBurstCenter.value.y.toInt() - 48.dp.roundToPx()) }
                                .size(96.dp)
                                .scale(likeBurstScale.value)
                                .graphicsLayer { alpha = likeBurstAlpha.value },
                        )
                    }
                }
            }
        }
    }

    // The recorder is composed after the feed while recordOpen is set; closing it clears the flag.
    if (recordOpen.value) FeedRecordScreen(container, onDismiss = { recordOpen.value = false })
    // A video opened from the sound page goes through openInFeed, which also closes the sound
    // page.
    soundPageId.value?.let { soundId ->
        FeedSoundScreen(container, currentUser, soundId, onBack = { soundPageId.value = null }, onOpenMedia = openInFeed)
    }
    // Follow changes made in search update followedOwnerIds at once, so the Following tab reflects
    // them without a refresh.
    if (searchOpen.value) {
        FeedSearchScreen(
            container = container,
            currentUser = currentUser,
            onBack = { searchOpen.value = false },
            onOpenMedia = openInFeed,
            onOpenProfile = { publicProfileUserId.value = it.user.id },
            onFollowStateChanged = { userId, following ->
                followedOwnerIds.value = if (following) followedOwnerIds.value + userId else followedOwnerIds.value - userId
            },
        )
    }
    // Opens for the user picked in search; the own-profile flag compares with currentUser and the
    // follow flag comes from followedOwnerIds, which its follow callback updates.
    publicProfileUserId.value?.let { userId ->
        PublicProfileScreen(
            container, userId, null, null, null, emptyList(), userId == currentUser.id, null, userId in followedOwnerIds.value,
            { publicProfileUserId.value = null },
            { following -> followedOwnerIds.value = if (following) followedOwnerIds.value + userId else followedOwnerIds.value - userId },
            showError, 0,
        )
    }
    // Looked up in items on each composition, so if the video leaves items the sheet closes.
    val commentsItem = items.value.find { it.id == commentsTargetId.value }
    if (commentsItem != null) {
        // The count callback looks the item up again rather than using commentsItem, so it copies
        // the newest version and drops the update if the video is gone.
        FeedCommentsSheet(
            container = container,
            mediaId = commentsItem.id,
            commentsCount = commentsItem.stats?.commentsCount ?: 0,
            onCommentCountChanged = { count ->
                val current = items.value.find { it.id == commentsItem.id } ?: return@FeedCommentsSheet
                publishItem({}, items, current.copy(stats = (current.stats ?: ProfileMediaStatsDto()).copy(commentsCount = count)))
            },
            onDismiss = { commentsTargetId.value = null },
        )
    }
    // Captured before the buttons clear the state, so the launched action still gets the owner id.
    val hideOwnerId = hideAfterReportOwnerId.value
    if (hideOwnerId != null) {
        AlertDialog(
            onDismissRequest = { hideAfterReportOwnerId.value = null },
            title = ComposableSingletonsFeedScreen.hideAuthorTitleText,
            text = ComposableSingletonsFeedScreen.hideAuthorMessageText,
            confirmButton = {
                TextButton(
                    onClick = {
                        hideAfterReportOwnerId.value = null
                        scope.launch { hideAuthorAction(container, hideOwnerId, context, items, fullscreenItem, commentsTargetId, menuTargetId) }
                    },
                    modifier = Modifier.testTag("feed_hide_author"),
                    content = ComposableSingletonsFeedScreen.hideAuthorButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { hideAfterReportOwnerId.value = null }, content = ComposableSingletonsFeedScreen.keepAuthorButtonText)
            },
        )
    }
    // onSaved closes the sheet and hands the saved item to publishItem.
    items.value.find { it.id == manageTargetId.value }?.let { manageItem ->
        FeedManageVideoSheet(container, manageItem, onSaved = { saved ->
            manageTargetId.value = null
            publishItem({}, items, saved)
        }, onDismiss = { manageTargetId.value = null })
    }
    // Looked up like the sheets' videos; confirming clears the target before the transfer launches
    // with the captured item.
    val donateItem = items.value.find { it.id == donateTargetId.value }
    if (donateItem != null) {
        // Read from settings on each composition, so the title and the transfer use the same
        // amount.
        val amount = container.appSettingsStore.heartsFeedDefaultDonationAmount
        AlertDialog(
            onDismissRequest = { donateTargetId.value = null },
            title = { Text(FeedL10n.donateConfirmTitle(amount)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        donateTargetId.value = null
                        scope.launch { donateToVideo(container, donateItem, amount, context) }
                    },
                    modifier = Modifier.testTag("feed_donate_confirm"),
                ) { Text(FeedL10n.donate()) }
            },
            dismissButton = {
                TextButton(onClick = { donateTargetId.value = null }, content = ComposableSingletonsFeedScreen.closeButtonText)
            },
        )
    }
    // Captured like hideOwnerId; only the id reaches deleteMediaAction, along with the holders it
    // is given.
    val deleteId = deleteTargetId.value
    if (deleteId != null) {
        AlertDialog(
            onDismissRequest = { deleteTargetId.value = null },
            title = ComposableSingletonsFeedScreen.deleteVideoTitleText,
            text = ComposableSingletonsFeedScreen.deleteVideoMessageText,
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteTargetId.value = null
                        scope.launch { deleteMediaAction(container, deleteId, items, fullscreenItem, commentsTargetId, menuTargetId, context) }
                    },
                    modifier = Modifier.testTag("feed_delete_confirm"),
                    content = ComposableSingletonsFeedScreen.deleteVideoButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { deleteTargetId.value = null }, content = ComposableSingletonsFeedScreen.closeButtonText)
            },
        )
    }
}
