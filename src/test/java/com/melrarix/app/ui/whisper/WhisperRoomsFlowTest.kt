/*
 * Drives whisper rooms in MainActivity while a second participant is assembled by hand from the
 * app's own store, socket, transport and conversation view model classes. withRoom launches the
 * activity, creates the room on the server through the app's api and saves it to Anna's store;
 * tests then call peerFirst before openRoom so the peer is connected and visible first. Anna's
 * side is checked through the UI, the peer's through its view model state and store. Every wait
 * goes through until, which runs the main looper before each check so view model work posted there
 * can progress.
 */
package com.melrarix.app.ui.whisper

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CreateUltraAnonRoomRequest
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.network.ReserveTunnelSessionManager
import com.melrarix.app.core.whisper.AnonRoomAuthToken
import com.melrarix.app.core.whisper.WhisperBufferedTransport
import com.melrarix.app.core.whisper.WhisperMessageStore
import com.melrarix.app.core.whisper.WhisperRoomStore
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.whisper.WhisperVerificationStore
import com.melrarix.app.feature.chats.ChatsL10n
import com.melrarix.app.testing.StandInServer
import com.melrarix.app.ui.anon.AnonConversationViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Whisper / anon rooms from MainActivity against the stand-in server. The app user
 * (Anna, user 1) shares one room with a peer (user 2) that runs in the same process on its own
 * stores and anon socket, through the app's own transport and view models.
 */
@RunWith(RobolectricTestRunner::class)
class WhisperRoomsFlowTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the container is looked up from the current application context each time it is
     * read.
     */
    private val container get() = AppContainer.from(context)
    private val appSetup = object : ExternalResource() {
        override fun before() {
            // Runs inside the server rule and before the compose rule, so the app starts signed in
            // as Anna on DEVICE.
            server.signInApp(context, "anna@example.com", DEVICE)
        }
    }
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    /**
     * Both participants share this token, derived only from ROOM and SECRET.
     */
    private val authToken = AnonRoomAuthToken.derive(ROOM, SECRET)
    private val myRoom = WhisperRoomSummary(id = ROOM, secret = SECRET, authToken = authToken, mySenderTag = "anna-tag")
    /**
     * The peer's copy differs only in its sender tag, so both sides address the same room with the
     * same secret and token.
     */
    private val peerRoom = myRoom.copy(mySenderTag = "peer-tag")

    /** Signs in, creates the room on the server through the app's api and lists it in Anna's store. */
    private fun withRoom(body: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        awaitTag("home_tab_0")
        // Waiting for home_tab_0 first means the app is signed in before the api call; the room
        // exists on the server before it is saved locally.
        runBlocking { container.api.createUltraAnonRoom(CreateUltraAnonRoomRequest(roomId = ROOM, authToken = authToken)) }
        container.whisperRoomStore.saveOrUpdate(myRoom)
        body()
    }

    /**
     * Sets PEER as the store's active user before saving peerRoom, so the peer keeps its own
     * record of the room with its own sender tag.
     */
    private fun peerStore() = WhisperRoomStore(context).apply { setActiveUserId(PEER); saveOrUpdate(peerRoom) }
    /** On its own tunnel manager: one manager holds one stream per room, and the peer needs its own. */
    private fun peerSocket() = AnonSocketService(container.sessionStore, ReserveTunnelSessionManager(container.sessionStore))
    /**
     * Fresh message and verification stores and a separate transport give the peer state apart
     * from Anna's, under user id PEER.
     */
    private fun peerAnonViewModel(store: WhisperRoomStore, socket: AnonSocketService) = AnonConversationViewModel(
        context, PEER, ROOM, store, WhisperMessageStore(context), WhisperBufferedTransport(context, container.api),
        socket, WhisperVerificationStore(context),
    )
    /** The peer's room screen is open first: its view model is visible and connected before Anna opens hers. */
    private fun peerFirst(): Pair<AnonConversationViewModel, WhisperRoomStore> {
        val peerStore = peerStore()
        val peerSocket = peerSocket()
        // Marking the chat visible makes the peer act as if its room screen were open.
        val peer = peerAnonViewModel(peerStore, peerSocket).apply { setChatVisible(true) }
        // Polls the peer socket's connection flag, running the main looper between checks.
        until(15_000) { peerSocket.isConnected.value }
        // Past the 1.2 s limit on forced hellos, so the peer answers Anna's hello with its own.
        Thread.sleep(1_500)
        return peer to peerStore
    }

    /**
     * Tab 0 lists the whisper rooms; the room row and conversation screen are tagged with ROOM.
     */
    private fun openRoom() {
        compose.onNodeWithTag("home_tab_0").performClick()
        compose.onNodeWithTag("whisper_room_$ROOM").performClick()
        awaitTag("anon_conversation_$ROOM")
    }

    @Test
    fun textTypedInTheRoomsScreenReachesThePeerAndTheAnswerShows() = withRoom {
        val (peer, _) = peerFirst()
        openRoom()
        compose.onNodeWithTag("chat_input").performTextReplacement("hi peer")
        compose.onNodeWithTag("chat_send").performClick()
        // Delivery is read from the peer view model's message list, not from any screen.
        until(15_000) { peer.uiState.value.messages.any { it.content == "hi peer" } }
        peer.updateDraft("hi anna")
        // The answer is sent through the peer's view model and must show on Anna's screen.
        peer.sendMessage()
        awaitText("hi anna")
    }

    @Test
    fun textTypedInTheRoomsScreenReachesThePeerThroughTheEnhancedTunnel() {
        // These preferences are committed before withRoom launches the activity, so the app starts
        // in the reserve tunnel, enhanced mode, from the first connection.
        context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
            .putBoolean("experimental_reserve_tunnel_enabled", true).putString("reserve_tunnel_transport_mode", "ENHANCED")
            .putString("startup_connection_mode", "RESERVE_TUNNEL").putString("preferred_connection_mode", "RESERVE_TUNNEL").commit()
        withRoom {
            val (peer, _) = peerFirst()
            openRoom()
            compose.onNodeWithTag("chat_input").performTextReplacement("hi peer")
            compose.onNodeWithTag("chat_send").performClick()
            until(15_000) { peer.uiState.value.messages.any { it.content == "hi peer" } }
        }
    }

    @Test
    fun securityDialogConfirmsTheSasRenamesAndRevealsThenInfoPanelProtectsContent() = withRoom {
        val (peer, peerStore) = peerFirst()
        openRoom()
        compose.onNodeWithTag("chat_title_icon").performClick()
        awaitText(ChatsL10n.choose("Код совпадает с собеседником", "Code matches the peer"))
        // The confirm label can show before it becomes clickable, so the test waits until
        // assertIsEnabled stops throwing.
        until(15_000) { compose.onNodeWithText(ChatsL10n.choose("Код совпадает с собеседником", "Code matches the peer")).runCatching { assertIsEnabled() }.isSuccess }
        compose.onNodeWithText(ChatsL10n.choose("Код совпадает с собеседником", "Code matches the peer")).performClick()
        compose.onNodeWithTag("chat_title_icon").performClick()
        awaitText(ChatsL10n.choose("Сессия активна и подтверждена.", "The session is active and verified."))
        compose.onNodeWithText(ChatsL10n.choose("Изменить имя собеседника", "Rename contact")).performClick()
        // The rename field is the set-text node other than the message input, which also accepts
        // text.
        compose.onNode(hasSetTextAction() and !hasTestTag("chat_input")).performTextReplacement("Bob")
        compose.onNodeWithText(ChatsL10n.choose("Сохранить", "Save")).performClick()
        until(15_000) { container.whisperRoomStore.room(ROOM)?.alias == "Bob" }
        awaitText("Bob")
        compose.onNodeWithTag("chat_title_icon").performClick()
        compose.onNodeWithText(ChatsL10n.choose("Показать профиль собеседнику", "Reveal profile to peer")).performClick()
        compose.onNodeWithText(ChatsL10n.choose("Подтвердить", "Confirm")).performClick()
        // The peer's store must record both the consent and Anna's username anna.
        until(15_000) { peerStore.room(ROOM)?.let { it.peerConsent && it.profileUsername == "anna" } == true }
        // Content protection is switched from the room's info panel.
        compose.onNodeWithTag("chat_info").performClick()
        awaitTag("chat_info_protection")
        compose.onNodeWithTag("chat_info_protection").performClick()
        until(15_000) { container.whisperRoomStore.room(ROOM)?.contentProtectionEnabled == true }
        // The peer reloads its room state here so it sees the protection Anna just enabled.
        peer.refresh()
        until(15_000) { peerStore.room(ROOM)?.peerContentProtectionEnabled == true }
    }

    @Test
    fun roomsListShowsAPeerMessageAsPreviewAndUnreadThenOpensTheRoom() = withRoom {
        compose.onNodeWithTag("home_tab_0").performClick()
        awaitTag("whisper_room_$ROOM")
        // Sent straight through a transport with the peer's room and tag, without any peer view
        // model, so the list has to pick it up on its own.
        runBlocking { WhisperBufferedTransport(context, container.api).sendText(peerRoom, "peer-tag", "psst") }
        awaitText("psst")
        // An unread marker is expected next to the preview before the room is opened.
        awaitTag("whisper_room_unread_$ROOM")
        compose.onNodeWithTag("whisper_room_$ROOM").performClick()
        awaitTag("anon_conversation_$ROOM")
    }

    @Test
    fun peersJoiningAtDifferentTimesBothReachReadyWithTheSameSas() = withRoom {
        val (peer, _) = peerFirst()
        openRoom()
        // The peer must be online and hold a non-blank code before Anna's dialog can be compared
        // with it.
        until(15_000) { peer.uiState.value.peerOnline && peer.uiState.value.sasCode.isNotBlank() }
        compose.onNodeWithTag("chat_title_icon").performClick()
        // Anna's security dialog has to show the same code string the peer computed.
        awaitText(peer.uiState.value.sasCode)
    }

    @Test
    fun olderHistoryStillLoadsAfterReopeningTheRoomOnANewMessage() = withRoom {
        val peerSends = WhisperBufferedTransport(context, container.api)
        // One more than the 50 a first open fetches, so the first message is left on the server.
        runBlocking { (1..51).forEach { peerSends.sendText(peerRoom, "peer-tag", "m$it") } }
        openRoom()
        // m51 is the newest of the first batch, so it shows once the first page has loaded.
        awaitText("m51")
        compose.onNodeWithTag("chat_back").performClick()
        // m52 arrives while the room is closed, and reopening is expected to show it.
        runBlocking { peerSends.sendText(peerRoom, "peer-tag", "m52") }
        openRoom()
        awaitText("m52")
        // The older page lands above the first row: scrolling up again shows it.
        until(15_000) {
            // Scrolling to index 0 sits inside the poll, since each attempt can load an older page
            // above the current top.
            compose.onNodeWithTag("chat_messages").performScrollToIndex(0)
            compose.onAllNodesWithText("m1").fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** View models run on Dispatchers.Main: the main looper is run before every check. */
    private fun until(timeoutMs: Long, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * The unmerged tree also finds tags on children merged into a parent's semantics.
     */
    private fun awaitTag(tag: String) =
        until(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Text is matched in the merged tree, exactly as onAllNodesWithText does by default.
     */
    private fun awaitText(text: String) =
        until(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
        const val ROOM = "5b7f3c2e-1111-4c2a-9d3e-000000000001"
        const val SECRET = "room-secret-for-tests"
        /**
         * The peer's user id, passed to its store and to its view model.
         */
        const val PEER = 2
    }
}
