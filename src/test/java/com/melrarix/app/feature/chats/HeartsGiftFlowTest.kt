/*
 * Checks hearts gifts end to end from a direct chat. Setup signs Anna into the app, creates Bob
 * with a name and username, and opens a direct chat between them whose id is kept in dm. Each test
 * credits Anna through the /__dev/credit endpoint, opens the chat's attach sheet with sendGift,
 * then checks both wallets and Bob's copy of the messages over the server. launch closes each
 * scenario itself, so appSetup has no after().
 */
package com.melrarix.app.feature.chats

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.testing.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A hearts gift sent from the attach sheet of a direct chat, from MainActivity against the stand-in
 * server: Anna is signed in on the app, Bob is her DM peer acting through the server.
 */
@RunWith(RobolectricTestRunner::class)
class HeartsGiftFlowTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var anna: String
    private lateinit var bob: String
    /**
     * Id of the direct chat returned by contact; it names the chat_row tag and the messages path.
     */
    private var dm = 0
    private val appSetup = object : ExternalResource() {
        override fun before() {
            anna = server.signInApp(context, "anna@example.com", "robolectric-device")
            bob = server.createAccount("bob@example.com", "secret-1")
            server.put("/api/auth/profile", mapOf("name" to "Bob", "username" to "bob"), bob)
            dm = server.contact(from = anna, to = bob)
        }
    }
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun aHeartsGiftMovesTheHeartsAndShowsInBothChats() {
        // With 10 credited and 3 sent, Anna keeps 7 and Bob receives 3.
        server.post("/__dev/credit", mapOf("email" to "anna@example.com", "amount" to 10))
        launch {
            sendGift(3)
            compose.waitUntil(15_000) { compose.onAllNodesWithText("You sent 3 hearts").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(7, server.get("/api/wallet", anna).get("balance").asInt)
            assertEquals(3, server.get("/api/wallet", bob).get("balance").asInt)
            // Bob's copy of the chat holds the same gift message, which his app shows as received.
            assertTrue(server.get("/api/groups/$dm/messages?limit=10", bob).getAsJsonArray("messages").any {
                it.asJsonObject.get("content").asString == "💛 Sent you 3 hearts"
            })
        }
    }

    @Test
    fun tooFewHeartsSendNoGift() {
        // 2 hearts cannot cover the 5 requested.
        server.post("/__dev/credit", mapOf("email" to "anna@example.com", "amount" to 2))
        launch {
            sendGift(5)
            awaitTag("attach_gift_error")
            compose.onNodeWithTag("attach_gift_error").assertTextEquals("Not enough hearts to send.")
            // Bob started with no hearts, so 0 shows that nothing moved.
            assertEquals(0, server.get("/api/wallet", bob).get("balance").asInt)
            assertTrue(server.get("/api/groups/$dm/messages?limit=10", bob).getAsJsonArray("messages").none {
                // No message mentioning hearts means no gift message reached Bob's copy.
                it.asJsonObject.get("content").asString.contains("hearts")
            })
        }
    }

    private fun sendGift(amount: Int) {
        awaitTag("chat_row_$dm")
        compose.onNodeWithTag("chat_row_$dm").performClick()
        awaitTag("chat_attach")
        compose.onNodeWithTag("chat_attach").performClick()
        awaitTag("attach_tab_gift")
        compose.onNodeWithTag("attach_tab_gift").performClick()
        awaitTag("attach_gift_amount")
        // Replacement clears any amount already in the field.
        compose.onNodeWithTag("attach_gift_amount").performTextReplacement(amount.toString())
        compose.onNodeWithTag("attach_gift_send").performClick()
    }

    private fun launch(body: () -> Unit) {
        // use closes the scenario even when an assertion inside body throws.
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { body() }
    }

    private fun awaitTag(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}
