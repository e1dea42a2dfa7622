/*
 * Shows one user's followers or following list with tabs, a search field and a lazy list. A
 * LaunchedEffect keyed on the tab and the search text reloads the list. It loads at once when the
 * search is empty and through loadFollowListAfterDelay otherwise. Each keystroke restarts the
 * effect, which cancels a load still waiting. Both lists stay in memory, and the tab only chooses
 * which one is drawn. Rows come from FollowItemContent, which opens a profile by setting
 * openedUserId.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FollowUserDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse

/**
 * Followers / following of userId: a tab per list, a search field that reloads after a short
 * pause, rows from FollowItemContent. Opening a row hands its id to onOpenProfile.
 */
@Composable
internal fun ProfileFollowListScreen(
    container: AppContainer,
    userId: Int,
    currentUserId: Int,
    initialTab: FollowListTab,
    onBack: () -> Unit,
    onOpenProfile: (Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val tab = remember { mutableStateOf(initialTab) }
    val searchText = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val followers = remember { mutableStateOf(emptyList<FollowUserDto>()) }
    val following = remember { mutableStateOf(emptyList<FollowUserDto>()) }
    val openedUserId = remember { mutableStateOf<Int?>(null) }
    val mediaError = remember { mutableStateOf<String?>(null) }
    val publicData = remember { mutableStateOf<PublicProfileDto?>(null) }
    val publicCommunity = remember { mutableStateOf<PublicProfileCommunityDto?>(null) }
    val publicStats = remember { mutableStateOf<UserStatsResponse?>(null) }
    val publicMedia = remember { mutableStateOf(emptyList<ProfileMediaItemDto>()) }
    // Runs when openedUserId changes and is non-null. Choosing the same id again does not change
    // the key, so it does not run again.
    LaunchedEffect(openedUserId.value) { openedUserId.value?.let(onOpenProfile) }
    // The loaders receive both list holders and the tab, so they fill whichever list the current
    // tab needs.
    LaunchedEffect(tab.value, searchText.value) {
        if (searchText.value.isEmpty()) {
            loadFollowList(container, userId, isLoading, errorMessage, tab, searchText, followers, following)
        } else {
            loadFollowListAfterDelay(container, userId, isLoading, errorMessage, tab, searchText, followers, following)
        }
    }
    // The Following tab shows the following list, and every other tab shows followers.
    val items = if (tab.value == FollowListTab.Following) following.value else followers.value
    val rowContent = FollowItemContent(
        items, currentUserId, mediaError, openedUserId, scope, container, following, followers,
        publicData, publicCommunity, publicStats, publicMedia,
    )
    Surface(modifier = Modifier.fillMaxSize().testTag("profile_follow_list")) {
        Column {
            IconButton(onClick = onBack, modifier = Modifier.testTag("profile_follow_back")) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = ProfileEditL10n.back())
            }
            // The selected index is the enum ordinal, so the tabs must be drawn in
            // FollowListTab.entries order, as the loop below does.
            TabRow(selectedTabIndex = tab.value.ordinal) {
                FollowListTab.entries.forEach { entry ->
                    Tab(
                        selected = tab.value == entry,
                        onClick = { tab.value = entry },
                        text = { Text(if (entry == FollowListTab.Following) ProfileFollowListL10n.following() else ProfileFollowListL10n.followers()) },
                        modifier = Modifier.testTag("profile_follow_tab_${entry.name}"),
                    )
                }
            }
            OutlinedTextField(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                placeholder = {
                    Text(if (tab.value == FollowListTab.Following) ProfileFollowListL10n.searchFollowing() else ProfileFollowListL10n.searchFollowers())
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("profile_follow_search"),
            )
            // An error hides the list entirely. The empty message waits until loading ends, so an
            // empty list shows a blank LazyColumn during a load.
            when {
                errorMessage.value.isNotEmpty() -> Text(errorMessage.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
                items.isEmpty() && !isLoading.value ->
                    Text(ProfileFollowListL10n.empty(), modifier = Modifier.padding(16.dp).testTag("profile_follow_empty"))
                else -> LazyColumn { items(items.size, key = { items[it].id }) { rowContent(this, it) } }
            }
        }
    }
}
