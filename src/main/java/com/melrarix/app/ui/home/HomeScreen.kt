/*
 * Chooses between first-run profile setup and the tabbed home shell, depending on whether the
 * user's profile still needs onboarding. The shell keeps the selected tab and the opened whisper
 * room id in saveable state. It also holds two one-shot routes, a chat and a feed item, which the
 * notifications tab sets before switching tabs and which any tab-bar click clears. The active call
 * session drives both the voice runtime, through an effect, and an overlay drawn over everything.
 * Bar and status bar colours come from one chrome choice that turns black and white on the feed
 * tab.
 */
package com.melrarix.app.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.feature.auth.ProfileSetupScreen
import com.melrarix.app.feature.chats.ChatsL10n
import com.melrarix.app.feature.chats.ChatsTabScreen
import com.melrarix.app.feature.chats.ChatsViewModel
import com.melrarix.app.ui.anon.AnonConversationRoute
import com.melrarix.app.ui.calls.KSMPCallSessionOverlay
import com.melrarix.app.ui.MelrarixSystemStatusBar
import com.melrarix.app.ui.feed.FeedScreen
import com.melrarix.app.ui.notifications.NotificationMediaRoute
import com.melrarix.app.ui.notifications.NotificationsTabScreen
import com.melrarix.app.ui.profile.ProfileTabScreen
import com.melrarix.app.ui.whisper.WhisperRoomsTabScreen

/**
 * These values are the selected tab, each bar item's index and part of the test tags, so changing
 * one also changes what the tags read.
 */
private const val TAB_WHISPER = 0
private const val TAB_CHATS = 1
private const val TAB_FEED = 2
private const val TAB_NOTIFICATIONS = 3
private const val TAB_PROFILE = 4

/**
 * Signed-in shell: first-run profile setup until the profile has a name and username, then
 * the five tabs (Whisper, Chats, Feed, Notifications, Profile; the profile tab carries refresh and
 * log out), the whisper rooms' background collectors and the call overlay.
 */
@Composable
fun HomeScreen(
    appContainer: AppContainer,
    currentUser: UserDto,
    onLogout: () -> Unit,
    onRefreshUser: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Compared with true, so a missing profile or flag goes straight to the shell.
    if (currentUser.profile?.needsOnboarding == true) {
        // Saving refreshes the user, whose profile then no longer needs onboarding.
        ProfileSetupScreen(
            container = appContainer,
            user = currentUser,
            onProfileSaved = onRefreshUser,
            onLogout = onLogout,
            modifier = modifier,
        )
        // Returning here means none of the shell's state exists during setup; once setup ends, the
        // shell starts fresh on the Chats tab.
        return
    }

    // Saveable, so the chosen tab survives configuration changes; Chats is where the shell opens.
    var selectedTab by rememberSaveable { mutableIntStateOf(TAB_CHATS) }
    // Collected once here and shared by the collectors host and the Whisper tab, so both see the
    // same room list.
    val whisperRooms = appContainer.whisperRoomStore.roomsFlow.collectAsState()
    // Only the id is saved; the room itself is looked up in the live list on each composition.
    val openedAnonRoomId = rememberSaveable { mutableStateOf<String?>(null) }
    // Composed outside the tab switch, so the collectors keep running whichever tab is shown.
    WhisperRoomCollectorsHost(appContainer, whisperRooms, openedAnonRoomId)
    // The voice runtime follows the coordinator's session: it starts, answers and stops with it.
    val callSession = appContainer.ksmpCallCoordinator.activeSession.collectAsState()
    // Keyed on the session, so each new value, null included, restarts the effect and cancels a
    // sync still running for the previous one.
    LaunchedEffect(callSession.value) { appContainer.ksmpVoiceCallRuntime.syncSession(currentUser.id, callSession.value) }
    // The Chats tab's own view model (same key, same instance): a notification opens one of its chats
    // in the Chats tab, and a video notification opens that video in the feed.
    val chatsViewModel: ChatsViewModel = viewModel(key = "chats_${currentUser.id}", factory = ChatsViewModel.factory(appContainer, currentUser))
    // Its chat list is what the notifications tab may open chats from.
    val chatsState = chatsViewModel.uiState.collectAsState()
    // Plain remember rather than saveable, so a pending chat or feed route is lost on a
    // configuration change.
    val chatToOpen = remember { mutableStateOf<GroupDto?>(null) }
    val feedMediaToOpen = remember { mutableStateOf<NotificationMediaRoute?>(null) }
    // Bar order is the list order, but each item's index, not its position, decides selection.
    val tabs = listOf(
        HomeTabBarItem(index = TAB_WHISPER, label = ChatsL10n.tabWhisper(), icon = Icons.Rounded.Lock),
        HomeTabBarItem(index = TAB_CHATS, label = ChatsL10n.tabChats(), icon = Icons.Rounded.ChatBubble),
        // The feed sits on dark video, where the selected tab keeps the chrome's own colour.
        HomeTabBarItem(index = TAB_FEED, label = ChatsL10n.tabFeed(), icon = Icons.Rounded.PlayCircle, useAccentWhenSelected = false),
        HomeTabBarItem(index = TAB_NOTIFICATIONS, label = ChatsL10n.tabNotifications(), icon = Icons.Rounded.Notifications),
        HomeTabBarItem(index = TAB_PROFILE, label = ChatsL10n.tabProfile(), icon = Icons.Rounded.Person),
    )
    // Recomputed on each composition, so switching to or from the feed swaps the colours at once.
    val chrome = if (selectedTab == TAB_FEED) {
        HomeChromeSpec(background = Color.Black, content = Color.White)
    } else {
        HomeChromeSpec(background = MaterialTheme.colorScheme.surface, content = MaterialTheme.colorScheme.onSurface)
    }
    // The status bar takes the same background, so it joins the chrome on the feed's black.
    MelrarixSystemStatusBar(color = chrome.background)

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = ComposableSingletonsHomeScreen.emptyContent,
        containerColor = chrome.background,
        contentColor = chrome.content,
        bottomBar = {
            NavigationBar(containerColor = chrome.background, contentColor = chrome.content) {
                tabs.forEach { tab ->
                    val selectedColor = if (tab.useAccentWhenSelected) MaterialTheme.colorScheme.primary else chrome.content
                    // A click also clears both pending routes, so going back to Chats or the feed
                    // later does not reopen an item a notification asked for.
                    NavigationBarItem(
                        selected = selectedTab == tab.index,
                        onClick = { selectedTab = tab.index; chatToOpen.value = null; feedMediaToOpen.value = null },
                        icon = { Icon(imageVector = tab.icon, contentDescription = tab.label) },
                        label = { Text(tab.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = selectedColor,
                            selectedTextColor = selectedColor,
                            unselectedIconColor = chrome.content.copy(alpha = 0.6f),
                            unselectedTextColor = chrome.content.copy(alpha = 0.6f),
                        ),
                        modifier = Modifier.testTag("home_tab_${tab.index}"),
                    )
                }
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("home_tab_content_$selectedTab"),
            contentAlignment = Alignment.Center,
        ) {
            when (selectedTab) {
                TAB_WHISPER -> {
                    // A null id, or a room no longer in the store, finds nothing and brings back
                    // the room list.
                    val openedRoom = whisperRooms.value.find { it.id == openedAnonRoomId.value }
                    if (openedRoom != null) {
                        // Back clears the saved id, which returns to the list.
                        AnonConversationRoute(
                            container = appContainer,
                            room = openedRoom,
                            userId = currentUser.id,
                            profileUsername = currentUser.profile?.username,
                            profileAvatarUrl = currentUser.profile?.avatar,
                            isVisible = true,
                            onBack = { openedAnonRoomId.value = null },
                            modifier = Modifier.testTag("anon_conversation_${openedRoom.id}"),
                        )
                    } else {
                        // Opening stores the room's id, and the profile link only switches tab.
                        WhisperRoomsTabScreen(appContainer.whisperRoomStore, onOpenRoom = { openedAnonRoomId.value = it.id }, onOpenProfile = { selectedTab = TAB_PROFILE })
                    }
                }
                // The pending chat is passed on every composition until a tab click clears it.
                TAB_CHATS -> ChatsTabScreen(appContainer = appContainer, currentUser = currentUser, openChat = chatToOpen.value)
                // openComments is true only when a route exists and asks for comments.
                TAB_FEED -> FeedScreen(container = appContainer, currentUser = currentUser, openItem = feedMediaToOpen.value?.item, openComments = feedMediaToOpen.value?.openComments == true)
                // Both handlers set the route and then the tab, so the target tab is composed with
                // the route already in place.
                TAB_NOTIFICATIONS -> NotificationsTabScreen(
                    container = appContainer,
                    availableChats = chatsState.value.chats,
                    onOpenChat = { chatToOpen.value = it; selectedTab = TAB_CHATS },
                    onOpenMedia = { feedMediaToOpen.value = it; selectedTab = TAB_FEED },
                )
                TAB_PROFILE -> ProfileTabScreen(container = appContainer, currentUser = currentUser, onRefreshUser = onRefreshUser, onLogout = onLogout)
            }
        }
    }
    // Drawn after the scaffold, so it covers the home screen while a call session exists.
    callSession.value?.let { KSMPCallSessionOverlay(it, appContainer.ksmpCallCoordinator, appContainer.ksmpVoiceCallRuntime) }
}
