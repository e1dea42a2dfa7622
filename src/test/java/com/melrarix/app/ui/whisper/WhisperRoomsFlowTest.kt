package com.melrarix.app.ui.whisper

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CreateUltraAnonRoomRequest
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.whisper.AnonRoomAuthToken
import com.melrarix.app.core.whisper.WhisperBufferedTransport
import com.melrarix.app.core.whisper.WhisperMessageStore
import com.melrarix.app.core.whisper.WhisperRoomStore
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.whisper.WhisperVerificationStore
import com.melrarix.app.testing.StandInServer
import com.melrarix.app.ui.anon.AnonConversationViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Whisper / anon rooms (J47-J50) from MainActivity against the stand-in server. The app user
 * (Anna, user 1) shares one room with a peer (user 2) that runs in the same process on its own
 * stores and anon socket, through the app's own transport and view models.
 */
@RunWith(RobolectricTestRunner::class)
class WhisperRoomsFlowTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val container get() = AppContainer.from(context)
    private val appSetup = object : ExternalResource() {
        override fun before() {
            server.signInApp(context, "anna@example.com", DEVICE)
        }
    }
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    private val authToken = AnonRoomAuthToken.derive(ROOM, SECRET)
    private val myRoom = WhisperRoomSummary(id = ROOM, secret = SECRET, authToken = authToken, mySenderTag = "anna-tag")
    private val peerRoom = myRoom.copy(mySenderTag = "peer-tag")

    /** Signs in, creates the room on the server through the app's api and lists it in Anna's store. */
    private fun withRoom(body: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        awaitTag("home_tab_0")
        runBlocking { container.api.createUltraAnonRoom(CreateUltraAnonRoomRequest(roomId = ROOM, authToken = authToken)) }
        container.whisperRoomStore.saveOrUpdate(myRoom)
        body()
    }

    private fun peerStore() = WhisperRoomStore(context).apply { setActiveUserId(PEER); saveOrUpdate(peerRoom) }
    private fun peerSocket() = AnonSocketService(container.sessionStore, container.reserveTunnelSessionManager)
    private fun peerAnonViewModel(store: WhisperRoomStore, socket: AnonSocketService) = AnonConversationViewModel(
        context, PEER, ROOM, store, WhisperMessageStore(context), WhisperBufferedTransport(context, container.api),
        socket, WhisperVerificationStore(context),
    )
    private fun annaAnonViewModel() =
        AnonConversationViewModel.factory(container, 1, ROOM).create(AnonConversationViewModel::class.java)

    @Test
    fun j47_bufferedChatBothWaysAndReadReceiptReachesTheSender() = withRoom {
        val anna = annaAnonViewModel().apply { setChatVisible(true) }
        val peer = WhisperBufferedTransport(context, container.api)
        anna.updateDraft("hi peer")
        anna.sendMessage()
        // The text travels as an encrypted blob; the peer decrypts it with the room secret.
        until(15_000) { runBlocking { peer.fetchMessages(peerRoom) }.any { it.content == "hi peer" } }

        val sent = runBlocking { peer.sendText(peerRoom, "peer-tag", "hi anna") }.message
        anna.refresh()
        until(15_000) { anna.uiState.value.messages.any { it.content == "hi anna" } }
        // Rule: an incoming message shown in an open chat is answered with a "read" system payload.
        until(15_000) {
            runBlocking { peer.fetchMessages(peerRoom) }.any { it.payloadType == "read" && it.payloadIds.orEmpty().contains(sent.id) }
        }
    }

    @Test
    fun j48_renameRevealAndContentProtectionReachThePeer() = withRoom {
        val anna = annaAnonViewModel().apply { setChatVisible(true) }
        val peerStore = peerStore()
        val peer = peerAnonViewModel(peerStore, peerSocket())
        anna.updateAlias("  Bob ")
        assertEquals("Bob", container.whisperRoomStore.room(ROOM)?.alias)
        anna.sendProfileConsent(consent = true, username = "anna", avatarUrl = null)
        anna.setContentProtectionEnabled(true)
        until(15_000) {
            container.whisperRoomStore.room(ROOM)?.let { it.myConsent && it.contentProtectionEnabled } == true
        }
        peer.refresh()
        until(15_000) {
            peerStore.room(ROOM)?.let { it.peerConsent && it.profileUsername == "anna" && it.peerContentProtectionEnabled } == true
        }
    }

    @Test
    fun j49_roomsListShowsAPeerMessageAsPreviewAndUnreadThenOpensTheRoom() = withRoom {
        compose.onNodeWithTag("home_tab_0").performClick()
        awaitTag("whisper_room_$ROOM")
        runBlocking { WhisperBufferedTransport(context, container.api).sendText(peerRoom, "peer-tag", "psst") }
        awaitText("psst")
        awaitTag("whisper_room_unread_$ROOM")
        compose.onNodeWithTag("whisper_room_$ROOM").performClick()
        awaitTag("whisper_conversation_$ROOM")
    }

    @Test
    fun j50_peersJoiningAtDifferentTimesBothReachReadyWithTheSameSasThenTextFlows() = withRoom {
        val peerStore = peerStore()
        val peerSocket = peerSocket()
        val peer = WhisperConversationViewModel(
            context, PEER, ROOM, peerStore, WhisperMessageStore(context), WhisperBufferedTransport(context, container.api), peerSocket,
        )
        // The peer is in the room and has said hello well before Anna opens it (past the 1.2 s
        // limit on forced hellos, so the peer answers Anna's hello with its own).
        until(15_000) { peerSocket.isConnected.value }
        Thread.sleep(1_500)
        compose.onNodeWithTag("home_tab_0").performClick()
        compose.onNodeWithTag("whisper_room_$ROOM").performClick()
        until(15_000) { peer.uiState.value.isReady && peer.uiState.value.sasCode.isNotBlank() }
        awaitText("SAS ${peer.uiState.value.sasCode}")
        compose.onNodeWithTag("whisper_draft").performTextReplacement("live hello")
        compose.onNodeWithTag("whisper_send").performClick()
        until(15_000) { peer.uiState.value.messages.any { it.content == "live hello" } }
    }

    /** View models run on Dispatchers.Main: the main looper is run before every check. */
    private fun until(timeoutMs: Long, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun awaitTag(tag: String) =
        until(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitText(text: String) =
        until(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
        const val ROOM = "5b7f3c2e-1111-4c2a-9d3e-000000000001"
        const val SECRET = "room-secret-for-tests"
        const val PEER = 2
    }
}
