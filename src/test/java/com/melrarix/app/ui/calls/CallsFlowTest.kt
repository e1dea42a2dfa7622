/*
 * Tests calls under Robolectric in which only Anna uses the app, while Bob is driven purely over
 * REST against a StandInServer. Setup points the app at the server, creates both accounts, has Bob
 * open a DM with Anna and stores Anna's session in prefs, so MainActivity starts signed in. Each
 * test runs inside signedIn, which waits for the home screen and the realtime socket before Bob
 * rings. ring posts a call and waits for the overlay's answer button, and awaitStatus then polls
 * the server for that call's outcome.
 */
package com.melrarix.app.ui.calls

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.testing.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls from MainActivity against the stand-in server. Bob acts over REST. */
@RunWith(RobolectricTestRunner::class)
class CallsFlowTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createEmptyComposeRule()
    private lateinit var token: String
    private lateinit var bobToken: String
    private var dmId = 0
    private val appSetup = object : ExternalResource() {
        override fun before() {
            // Called before any account exists. It drops the cached AppContainer and sets the
            // reserve URL, so the container built later reads these prefs.
            server.pointAppAt(context)
            // Anna's account is created from DEVICE, the same id stored below, so the app needs no
            // new-device code.
            token = server.createAccount("anna@example.com", "secret-1", deviceId = DEVICE)
            val annaId = server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
                .getAsJsonObject("user").get("id").asInt
            bobToken = server.createAccount("bob@example.com", "secret-1")
            server.put("/api/auth/profile", mapOf("name" to "Bob", "username" to "bob"), bobToken)
            // Bob opens the DM to Anna's id directly; no handshake code is exchanged or accepted
            // here.
            dmId = server.post("/api/chats/dm", mapOf("peerId" to annaId), bobToken).get("id").asInt
            // Written with commit, so the values are on disk before MainActivity launches.
            context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
                .putString("device_id", DEVICE).putString("auth_token", token).commit()
        }
    }

    /**
     * The server starts first and stops last. appSetup needs its port, and the compose rule is
     * innermost.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun incomingCallIsAnsweredMutedAndHungUp() = signedIn {
        val callId = ring()
        compose.onNodeWithTag("call_answer").performClick()
        await("call_mute")
        compose.onNodeWithTag("call_mute").performClick()
        // Mute is checked in the runtime's state rather than in the UI, within 5 seconds.
        compose.waitUntil(5_000) { AppContainer.from(context).ksmpVoiceCallRuntime.state.value.isMicMuted }
        compose.onNodeWithTag("call_speaker").performClick()
        compose.waitUntil(5_000) { AppContainer.from(context).ksmpVoiceCallRuntime.state.value.isSpeakerEnabled }
        compose.onNodeWithTag("call_hangup").performClick()
        // The hangup has to reach the server: the call's status, as read with Bob's token, becomes
        // ended.
        awaitStatus(callId, "ended")
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("call_overlay").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun declinedCallEndsOnTheServerAndTheCallerHangingUpClosesTheOverlay() = signedIn {
        val first = ring()
        compose.onNodeWithTag("call_decline").performClick()
        awaitStatus(first, "ended")
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("call_overlay").fetchSemanticsNodes().isEmpty() }
        // A call the caller ends himself reaches the callee as call:end.
        val second = ring()
        // Bob ends the second call himself with reason cancelled, and Anna's overlay must close
        // without any tap.
        server.post("/api/calls/$second/end", mapOf("reason" to "cancelled"), bobToken)
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("call_overlay").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun globalCallSettingsSheetShowsTheBalanceAndStoresTheVoiceQuality() = signedIn {
        // Crediting 7 hearts makes the sheet read "Balance 7 💛 ·", which is matched as a substring
        // below.
        server.post("/__dev/credit", mapOf("email" to "anna@example.com", "amount" to 7))
        compose.onNodeWithTag("home_tab_4").performClick()
        await("profile_settings")
        compose.onNodeWithTag("profile_settings").performClick()
        await("settings_item_WhisperSecurity")
        compose.onNodeWithTag("settings_item_WhisperSecurity").performScrollTo().performClick()
        await("settings_item_WhisperCallSettings")
        compose.onNodeWithTag("settings_item_WhisperCallSettings").performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Global call settings").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Balance 7 💛 ·", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("StreamVoice Economy").performClick()
        // The click alone must store ECONOMY in the settings store.
        assertEquals(WhisperCallSettingsStore.VoiceQuality.ECONOMY, AppContainer.from(context).whisperCallSettingsStore.voiceQuality)
    }

    /** Bob calls Anna without e2e keys, so the server hands out the room secret; the overlay rings. */
    private fun ring(): String {
        // The response's callId is returned so that awaitStatus can query that call.
        val callId = server.post("/api/calls", mapOf("groupId" to dmId, "kind" to "VOICE"), bobToken).get("callId").asString
        await("call_answer")
        return callId
    }

    /**
     * Polls the e2e status endpoint with Bob's token until the status string matches; each poll is
     * a blocking HTTP call.
     */
    private fun awaitStatus(callId: String, status: String) =
        compose.waitUntil(15_000) { server.get("/api/calls/$callId/e2e/status", bobToken).get("status").asString == status }

    /**
     * The scenario closes when body returns or throws.
     */
    private fun signedIn(body: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        await("home_tab_4")
        // The realtime socket must be connected before Bob rings.
        compose.waitUntil(15_000) { AppContainer.from(context).realtimeSocket.isConnected.value }
        body()
    }

    private fun await(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
    }
}
