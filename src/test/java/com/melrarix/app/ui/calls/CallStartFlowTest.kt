/*
 * Drives calls end to end under Robolectric: Anna is signed into the app against a StandInServer,
 * and Bob runs as a CallPeer in the same process. The rule chain starts the server, then signs
 * Anna in, creates Bob, links the two through an accepted code request and grants the microphone,
 * and only then builds the compose rule. Each call test runs inside withBob, which launches
 * MainActivity, starts the peer and waits for both realtime sockets before the body runs. settle
 * moves the main looper forward in step with wall time, so runtime delays and socket threads
 * progress together. Assertions then read the runtimes' state flows, the wallets over REST and the
 * compose tree.
 */
package com.melrarix.app.ui.calls

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.calls.CallBinaryRelayClient
import com.melrarix.app.core.calls.KSMPCallBillingMode
import com.melrarix.app.core.calls.KSMPCallKind
import com.melrarix.app.core.calls.KSMPCallSource
import com.melrarix.app.core.model.CreateUltraAnonRoomRequest
import com.melrarix.app.core.whisper.AnonRoomAuthToken
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.calls.KSMPVoiceRuntimePhase
import com.melrarix.app.feature.chats.ChatsL10n
import com.melrarix.app.testing.AudioDevices
import com.melrarix.app.testing.CallPeer
import com.melrarix.app.testing.StandInServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Calls started from the app against the stand-in server: Anna on the app calls
 * Bob, a second client in this process running the app's own call stack ([CallPeer]).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioDevices.Speaker::class])
class CallStartFlowTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createEmptyComposeRule()
    private lateinit var anna: String
    private lateinit var bob: String
    /**
     * Bob's user id, read from the profile response in setup; CallPeer is built from it together
     * with his token.
     */
    private var bobId = 0
    /**
     * Group id of the trusted DM, returned by the accept call. openChat finds its row by this id.
     */
    private var dm = 0
    private val appSetup = object : ExternalResource() {
        override fun before() {
            // signInApp creates Anna's account from DEVICE and stores that same id with her token,
            // so the app's requests come from the device the account was made on.
            anna = server.signInApp(context, "anna@example.com", DEVICE)
            // Bob's account is made from the server helper's default device id, which is neither
            // Anna's DEVICE nor the "bob-device" id CallPeer is given.
            bob = server.createAccount("bob@example.com", "secret-1")
            bobId = server.put("/api/auth/profile", mapOf("name" to "Bob", "username" to "bob"), bob).getAsJsonObject("user").get("id").asInt
            // A code request accepted opens a DM trusted on both sides.
            dm = server.contact(from = anna, to = bob)
            // Granted in setup, so every test's call runs with the microphone permission already
            // held.
            shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            AudioDevices.install()
        }
    }

    /**
     * The order matters. before() runs from outer to inner and after() from inner to outer, so
     * setup always has a running server, and the server stops only after the activity and compose
     * rule are gone.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun voiceCallFromTheDmHeaderCarriesVoiceBothWays() = withBob { peer ->
        openChat(dm)
        // The click goes through the app's DM header. awaitIncoming then waits until Bob's
        // coordinator holds an incoming session, which shows the server passed the ring on.
        compose.onNodeWithTag("chat_call_voice").performClick()
        val session = awaitIncoming(peer)
        assertEquals(KSMPCallKind.VOICE, session.kind)
        // Auto-answer is requested for the call id just rung. Both runtimes must then reach ACTIVE
        // within 30 seconds.
        peer.runtime.requestAutoAnswer(session.callId)
        val app = AppContainer.from(context).ksmpVoiceCallRuntime
        settle(30_000) {
            app.state.value.phase == KSMPVoiceRuntimePhase.ACTIVE && peer.runtime.state.value.phase == KSMPVoiceRuntimePhase.ACTIVE
        }
        // Both sides settled on the binary relay, and each speaker played the other's decoded voice.
        assertEquals("wsBinaryV1", app.state.value.transportText)
        // Waits for the count to reach 2, one speaker per side; audio that reaches only one side
        // would time out here.
        settle(30_000) { AudioDevices.speakersWithVoice() == 2 }
    }

    /** Anna hangs up before the server has answered her call's start: the late answer brings no call back. */
    @Test
    fun aCallHungUpBeforeTheServerAnswersStaysEnded() = withBob { peer ->
        val app = AppContainer.from(context)
        // Starts the call straight through the coordinator, not the UI, with the DM looked up from
        // myGroups. endCall follows at once, so the hangup comes before the server has answered
        // the start.
        app.ksmpCallCoordinator.startOutgoing(runBlocking { app.api.myGroups() }.groups.first { it.id == dm }, KSMPCallKind.VOICE)
        app.ksmpCallCoordinator.endCall()
        // The server rings Bob as it answers the start; the answer reaches the app within a second.
        awaitIncoming(peer)
        // Sets a deadline one second after Bob was rung. settle keeps idling the main looper until
        // then, so a late answer gets delivered and handled before the assertion.
        val answered = System.currentTimeMillis() + 1_000
        settle(5_000) { System.currentTimeMillis() > answered }
        // Null means the late answer did not bring a session back after endCall.
        assertNull(app.ksmpCallCoordinator.activeSession.value)
    }

    /**
     * Robolectric's MediaCodec has no H.264 codec: its fake codecs are registered here. The encoder
     * turns each camera frame into one small Annex B frame (SPS, PPS, picture); the decoder passes
     * its input through and keeps the start of each. The frames go through the call crypto and the
     * relay and are assembled and decoded on Bob's side; no picture is drawn.
     */
    @Test
    fun videoCallFromTheDmHeaderCarriesCameraFramesThroughTheRelay() {
        // Size of a 320 x 240 YUV 4:2:0 frame: 320 * 240 * 1.5 = 115200 bytes. It is used for the
        // input and output buffer sizes of both fake codecs.
        val frameBytes = 320 * 240 * 3 / 2
        // Registers two entries, fake.avc.true as the encoder and fake.avc.false as the decoder.
        // Both advertise AVC at 320 x 240 in semi-planar YUV, so the codec lookup finds them.
        for (encoder in listOf(true, false)) {
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc.$encoder").setIsEncoder(encoder).setCapabilities(caps).build())
        }
        // Every encoded frame is this fixed 18-byte array, whatever the camera delivered.
        val annexBFrame = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0x43, 0, 0, 0, 1, 0x65, 0x44)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output ->
            input.position(input.limit())
            output.put(annexBFrame)
        })
        val decoderInput = CopyOnWriteArrayList<List<Byte>>()
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output ->
            decoderInput += ByteArray(input.remaining()).also { input.duplicate().get(it) }.toList()
            output.put(input)
        })
        withBob { peer ->
            peer.runtime.bindRemoteVideoSurface(Surface(SurfaceTexture(0)))
            openChat(dm)
            compose.onNodeWithTag("chat_call_video").performClick()
            val session = awaitIncoming(peer)
            assertEquals(KSMPCallKind.VIDEO, session.kind)
            peer.runtime.requestAutoAnswer(session.callId)
            val app = AppContainer.from(context).ksmpVoiceCallRuntime
            settle(30_000) { app.state.value.phase == KSMPVoiceRuntimePhase.ACTIVE && peer.runtime.state.value.phase == KSMPVoiceRuntimePhase.ACTIVE }
            assertEquals("wsBinaryV1", app.state.value.transportText)
            // Allows up to 60 seconds, longer than the connect wait, for Bob's runtime to report
            // remote video ready. Its size must then equal the fake codec's 320 x 240.
            settle(60_000) { peer.runtime.state.value.remoteVideoReady }
            assertEquals(320 to 240, peer.runtime.state.value.remoteVideoWidth to peer.runtime.state.value.remoteVideoHeight)
            // The platform's H.264 decoder reads the picture after its start code.
            settle(30_000) { decoderInput.isNotEmpty() }
            // The first recorded decoder input must equal the last six bytes of annexBFrame, not
            // the whole 18-byte frame.
            assertEquals(listOf<Byte>(0, 0, 0, 1, 0x65, 0x44), decoderInput.first())
        }
    }

    @Test
    fun sponsorRequestAcceptedMovesTheHeartsToTheSponsor() {
        // Both accounts start with 50 hearts, so each later balance reads as a charge taken from
        // 50.
        for (email in listOf("anna@example.com", "bob@example.com")) server.post("/__dev/credit", mapOf("email" to email, "amount" to 50))
        withBob { peer ->
            // Bob calls Anna and pays; Anna answers on the overlay.
            peer.coordinator.startOutgoing(runBlocking { peer.api.myGroups() }.groups.first { it.id == dm }, KSMPCallKind.VOICE)
            settleOn("call_answer")
            compose.onNodeWithTag("call_answer").performClick()
            // wallet(bob) < 50 shows Bob's meter has charged at least once before he asks Anna to
            // sponsor.
            settle(30_000) { peer.runtime.state.value.phase == KSMPVoiceRuntimePhase.ACTIVE && wallet(bob) < 50 }
            peer.runtime.requestSponsorBilling()
            settleOn("call_sponsor_accept")
            compose.onNodeWithTag("call_sponsor_accept").performClick()
            // FREE on Bob's side means he no longer pays now that Anna has accepted.
            settle(15_000) { peer.runtime.state.value.billingMode == KSMPCallBillingMode.FREE }
            // Anna's meter charged its first minute; Bob's stopped where it was.
            assertEquals(49, wallet(anna))
            assertEquals(49, wallet(bob))
        }
    }

    @Test
    fun emptyWalletPayerSeesTheGraceDialogAndThePeersContinueMovesPayment() {
        // Only Bob is credited, with 50 hearts; Anna keeps none.
        server.post("/__dev/credit", mapOf("email" to "bob@example.com", "amount" to 50))
        withBob { peer ->
            // Anna calls Bob with no hearts: her meter is refused and the one-minute grace starts.
            openChat(dm)
            compose.onNodeWithTag("chat_call_voice").performClick()
            // Bob answers the call automatically, so the call goes ACTIVE without any tap on his
            // side.
            peer.runtime.requestAutoAnswer(awaitIncoming(peer).callId)
            settleOn("call_grace_continue")
            compose.onNodeWithText(pick("Баланс закончился", "Balance is empty")).assertExists()
            // Continue asks Bob to take over the payment. The wait below checks that his runtime
            // flags an incoming sponsor request.
            compose.onNodeWithTag("call_grace_continue").performClick()
            settle(15_000) { peer.runtime.state.value.incomingSponsorRequested }
            peer.runtime.acceptSponsorBilling()
            val app = AppContainer.from(context).ksmpVoiceCallRuntime
            // Waits until the app's runtime shows FREE billing and its grace deadline has been
            // cleared.
            settle(15_000) { app.state.value.billingMode == KSMPCallBillingMode.FREE && app.state.value.sponsorGraceEndsAtMs == null }
            // Bob's meter charged its first minute; the dialog is gone.
            assertEquals(49, wallet(bob))
            assertEquals(0, wallet(anna))
            // An empty node list shows that the Continue button, and with it the dialog, is no
            // longer in the tree.
            assertEquals(0, compose.onAllNodesWithTag("call_grace_continue").fetchSemanticsNodes().size)
        }
    }

    /** Bob has no hearts either: his Continue is refused by the server and the overlay says why. */
    @Test
    fun aSponsorWithoutHeartsSeesTheBillingError() = withBob { peer ->
        peer.coordinator.startOutgoing(runBlocking { peer.api.myGroups() }.groups.first { it.id == dm }, KSMPCallKind.VOICE)
        settleOn("call_answer")
        compose.onNodeWithTag("call_answer").performClick()
        // Neither account was credited here. A grace deadline appearing on Bob's side shows that
        // his own meter, as the caller, was refused.
        settle(30_000) { peer.runtime.state.value.sponsorGraceEndsAtMs != null }
        peer.runtime.requestSponsorBilling()
        settleOn("call_sponsor_accept")
        // Anna accepts the sponsor request with an empty wallet; the server refuses, and the app
        // shows call_billing_error.
        compose.onNodeWithTag("call_sponsor_accept").performClick()
        settleOn("call_billing_error")
        compose.onNodeWithText("Not enough hearts for this call.").assertExists()
        compose.onNodeWithTag("call_billing_error_ok").performClick()
        // The request stays open: Anna can still refuse it.
        settleOn("call_sponsor_decline")
        // Bob still pays: a refused accept leaves his billing at PAYER.
        assertEquals(KSMPCallBillingMode.PAYER, peer.runtime.state.value.billingMode)
    }

    @Test
    fun whisperRoomCallStartedFromTheRoomConnects() = withBob { peer ->
        val room = whisperRoom()
        val app = AppContainer.from(context)
        // Bob gets the same room id, secret and token, but with his own sender tag.
        peer.answerWhisperCalls(room.copy(mySenderTag = "bob-tag"))
        // The room's row is awaited on the tab that home_tab_0 opens, tagged with ROOM.
        compose.onNodeWithTag("home_tab_0").performClick()
        settleOn("whisper_room_$ROOM")
        compose.onNodeWithTag("whisper_room_$ROOM").performClick()
        // The room opens in the anon conversation; its info panel starts the call.
        settleOn("chat_info")
        compose.onNodeWithTag("chat_info").performClick()
        settleOn("chat_info_call")
        compose.onNodeWithTag("chat_info_call").performClick()
        settle(30_000) {
            app.ksmpVoiceCallRuntime.state.value.phase == KSMPVoiceRuntimePhase.ACTIVE && peer.runtime.state.value.phase == KSMPVoiceRuntimePhase.ACTIVE
        }
        // Confirms the call was placed as a whisper call rather than through a DM.
        assertEquals(KSMPCallSource.WHISPER_ANON, app.ksmpCallCoordinator.activeSession.value?.source)
        settle(30_000) { AudioDevices.speakersWithVoice() == 2 }
    }

    @Test
    fun whisperCallFromThePeerRingsOnTheAppAndConnects() = withBob { peer ->
        val room = whisperRoom()
        val app = AppContainer.from(context)
        // Bob places the whisper call straight through his coordinator, and Anna answers it from
        // the overlay.
        peer.coordinator.startWhisperOutgoing(room.copy(mySenderTag = "bob-tag"), KSMPCallKind.VOICE)
        settleOn("call_answer")
        compose.onNodeWithTag("call_answer").performClick()
        settle(30_000) {
            app.ksmpVoiceCallRuntime.state.value.phase == KSMPVoiceRuntimePhase.ACTIVE && peer.runtime.state.value.phase == KSMPVoiceRuntimePhase.ACTIVE
        }
        assertEquals(KSMPCallSource.WHISPER_ANON, app.ksmpCallCoordinator.activeSession.value?.source)
    }

    /** A whisper room on the server and in Anna's list; home's collectors join it. */
    private fun whisperRoom(): WhisperRoomSummary {
        // The auth token is derived from ROOM and SECRET. It is sent to the server with the room
        // id and also kept in the summary.
        val authToken = AnonRoomAuthToken.derive(ROOM, SECRET)
        val room = WhisperRoomSummary(id = ROOM, secret = SECRET, authToken = authToken, mySenderTag = "anna-tag")
        val app = AppContainer.from(context)
        runBlocking { app.api.createUltraAnonRoom(CreateUltraAnonRoomRequest(roomId = ROOM, authToken = authToken)) }
        app.whisperRoomStore.saveOrUpdate(room)
        // Returns only once the anon socket reports it is connected, so the tests act on a
        // connected socket.
        settle(15_000) { app.anonSocket.isConnected.value }
        return room
    }

    @Test
    fun aGroupIsNotCalledAndGetsTheNotice() {
        // The group is created over REST with Anna's token and is not a DM, so calling it must be
        // refused.
        val group = server.post("/api/groups/create", mapOf("name" to "Team"), anna).getAsJsonObject("group").get("id").asInt
        withBob { peer -> refusedCall(group, peer) }
    }

    /** Anna wrote to Carol by username: Carol still holds the DM as a nickname request. */
    @Test
    fun aDmThePeerHasNotAcceptedIsNotCalled() {
        val carol = server.createAccount("carol@example.com", "secret-1")
        val carolId = server.put("/api/auth/profile", mapOf("name" to "Carol", "username" to "carol"), carol).getAsJsonObject("user").get("id").asInt
        // A DM that Anna opens to Carol's id. Carol never accepts it, and its id is what
        // refusedCall opens.
        val request = server.post("/api/chats/dm", mapOf("peerId" to carolId), anna).get("id").asInt
        withBob { peer -> refusedCall(request, peer) }
    }

    /**
     * Shared check: tapping call in the chat shows the notice and starts no session on either
     * side.
     */
    private fun refusedCall(chat: Int, peer: CallPeer) {
        openChat(chat)
        compose.onNodeWithTag("chat_call_voice").performClick()
        await("chat_call_notice")
        compose.onNodeWithTag("chat_call_notice").assertTextEquals(
            ChatsL10n.choose("Звонки доступны только для доверенных чатов из основного списка.", "Calls are available only for trusted chats from the main list."),
        )
        // Both coordinators' sessions stay null, so the refusal came before any call was placed.
        assertNull(AppContainer.from(context).ksmpCallCoordinator.activeSession.value)
        assertNull(peer.coordinator.activeSession.value)
    }

    @Test
    fun theRelayRefusesAGrantItDidNotSign() {
        // Collects every state the client reports, in order, for the poll below.
        val states = java.util.concurrent.LinkedBlockingQueue<CallBinaryRelayClient.ConnectionState>()
        val client = CallBinaryRelayClient("room-1", "call-1", onBinary = {}, onStateChange = { states.add(it) })
        // The expiry is 600 seconds ahead in Unix seconds, so the grant has not expired; the
        // asserted close reason is the signature.
        val exp = System.currentTimeMillis() / 1000 + 600
        // The sig is a 64-character string the server never produced, so the relay has to reject
        // it.
        client.connect("ws://127.0.0.1:${server.port}/call-relay/v1?roomId=room-1&callId=call-1&exp=$exp&deviceId=d&sig=${"ab".repeat(32)}", "direct", "direct")
        // Skips CONNECTING and OPEN states. If no state arrives within 10 seconds, poll returns
        // null, which ends the sequence, and first then throws.
        val closed = generateSequence { states.poll(10, java.util.concurrent.TimeUnit.SECONDS) }
            .first { it.phase != CallBinaryRelayClient.Phase.CONNECTING && it.phase != CallBinaryRelayClient.Phase.OPEN }
        assertEquals(CallBinaryRelayClient.Phase.CLOSED to "bad_signature", closed.phase to closed.message)
        // After the close, send returns false.
        assertEquals(false, client.send(byteArrayOf(1, 2, 3)))
        client.disconnect()
    }

    /**
     * Returns Bob's incoming session once his coordinator holds one; callers read its callId and
     * kind.
     */
    private fun awaitIncoming(peer: CallPeer) = run {
        settle(15_000) { peer.coordinator.activeSession.value?.isIncoming == true }
        peer.coordinator.activeSession.value!!
    }

    /**
     * The activity launches first, then Bob's peer starts, then both realtime sockets must
     * connect. Bob is stopped in finally, even when the body or a wait fails, after the scenario
     * has closed.
     */
    private fun withBob(body: (CallPeer) -> Unit) {
        val peer = CallPeer(context, server, bob, bobId, "bob-device")
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                peer.start()
                // Both sockets must be up before the body runs, so no ring is sent while either
                // side is still connecting.
                settle(15_000) { peer.realtime.isConnected.value && AppContainer.from(context).realtimeSocket.isConnected.value }
                body(peer)
            }
        } finally {
            peer.stop()
        }
    }

    /**
     * Waits for the DM row, opens it, and returns once the header's voice button exists; the video
     * test clicks in that same header.
     */
    private fun openChat(id: Int) {
        await("chat_row_$id")
        compose.onNodeWithTag("chat_row_$id").performClick()
        await("chat_call_voice")
    }

    /**
     * Runs the main looper in step with real time (the runtimes' retry timers are delays on it)
     * while the sockets' threads work, until [condition] holds.
     */
    private fun settle(timeoutMs: Long, condition: () -> Boolean) {
        // Each pass sleeps 50 ms of wall time and advances the looper by 50 ms, so a 30_000
        // timeout allows about 600 passes. The condition is checked first, so one that already
        // holds returns at once.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
        }
    }

    /**
     * Balance read over REST with the given account's token.
     */
    private fun wallet(token: String) = server.get("/api/wallet", token).get("balance").asInt

    /**
     * Waits through settle, which also idles the main looper. await uses compose.waitUntil alone.
     * Both search the unmerged tree, so they also find tags on nodes merged into a parent.
     */
    private fun settleOn(tag: String) = settle(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun await(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        /**
         * The device id Anna's account is created from and the app sends; because they match,
         * sign-in needs no new-device code.
         */
        const val DEVICE = "robolectric-device"
        const val ROOM = "5b7f3c2e-2222-4c2a-9d3e-000000000045"
        const val SECRET = "whisper-call-room-secret"
    }
}
