/*
 * Launches MainActivity under Robolectric with the StandInServer rule after appSetup signs one
 * account into the app and creates a second account with a public username. Each test builds its
 * channel through the server API and opens the join-by-username sheet from the create menu. It
 * then acts on the preview and checks the outcome on the server, through the members list and
 * wallet balances. Refusals are read from the latest Robolectric toast after the main looper is
 * idled.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.testing.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowToast

/**
 * Joining and subscribing to a channel found by its owner's @username, from MainActivity
 * against the stand-in server: Anna is signed in on the app, Bob owns the channel.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelJoinFlowTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var anna: String
    private lateinit var bob: String
    private var annaId = 0
    private val appSetup = object : ExternalResource() {
        override fun before() {
            anna = server.signInApp(context, "anna@example.com", DEVICE)
            bob = server.createAccount("bob@example.com", "secret-1").also {
                // Gives the owner the username that the tests type into the join sheet.
                server.put("/api/auth/profile", mapOf("name" to "Bob", "username" to "bob"), it)
            }
            // This id is matched against the channel's member ids in annaIn.
            annaId = server.get("/api/auth/me", anna).getAsJsonObject("user").get("id").asInt
        }
    }
    private val compose = createEmptyComposeRule()

    /**
     * appSetup sits inside server so the server is running, and outside compose so the accounts
     * exist at launch.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun freeChannelFoundByOwnerUsernameIsJoined() {
        val news = channel()
        launch {
            // A leading @ is used here while the other tests type the bare username, and both find
            // the channel.
            findChannel("@bob")
            compose.onNodeWithTag("channel_join_preview_join").performClick()
            awaitTag("chat_screen_$news")
            // Membership is checked on the server, not inferred from the opened chat screen.
            assertEquals(true, annaIn(news))
        }
    }

    @Test
    fun paidChannelIsSubscribedWithTheWallet() {
        val news = paidChannel(price = 30)
        // Credits 100 through the server's credit endpoint so the price of 30 is affordable.
        server.post("/__dev/credit", mapOf("email" to "anna@example.com", "amount" to 100))
        launch {
            findChannel("bob")
            // Waiting for the plan row ensures the preview has loaded the plan before join is
            // pressed.
            awaitTag("channel_join_plan_${plan(news)}")
            compose.onNodeWithTag("channel_join_preview_join").performClick()
            awaitTag("chat_screen_$news")
            // The subscriber goes from 100 to 70 and the owner ends with exactly 30, so the full
            // price moved between wallets.
            assertEquals(70, balance(anna))
            assertEquals(30, balance(bob))
            assertEquals(true, annaIn(news))
        }
    }

    @Test
    fun tooFewHeartsKeepThePaidChannelClosed() {
        val news = paidChannel(price = 30)
        // 10 is below the price of 30, so the join is refused.
        server.post("/__dev/credit", mapOf("email" to "anna@example.com", "amount" to 10))
        launch {
            findChannel("bob")
            compose.onNodeWithTag("channel_join_preview_join").performClick()
            compose.waitUntil(15_000) { toast() == ChatsL10n.channelJoinPreviewNotEnoughStars() }
            // The balance is still 10, so nothing was charged for the refused join.
            assertEquals(10, balance(anna))
            assertFalse(annaIn(news))
        }
    }

    @Test
    fun anOwnerWithoutAChannelOrAnUnknownNameOpensNoPreview() {
        launch {
            // The owner has no channel in this test, so searching their username yields the
            // channel-not-found toast.
            openJoinSheet("bob")
            compose.waitUntil(15_000) { toast() == ChatsL10n.channelByUsernameNotFound() }
            compose.onNodeWithTag("join_channel_username").performTextReplacement("nobody")
            compose.onNodeWithTag("create_flow_submit").performClick()
            compose.waitUntil(15_000) { toast() == ChatsL10n.channelByUsernameUserNotFound() }
            // No preview join button appeared in either case.
            assertEquals(0, compose.onAllNodesWithTag("channel_join_preview_join").fetchSemanticsNodes().size)
        }
    }

    private fun channel(): Int {
        val id = server.post("/api/groups/create", mapOf("name" to "News", "type" to "channel"), bob).getAsJsonObject("group").get("id").asInt
        // Every channel built here is set to show in the owner's profile.
        server.put("/api/groups/$id/update", mapOf("showChannelInProfile" to true), bob)
        return id
    }

    private fun paidChannel(price: Int): Int = channel().also { id ->
        val plan = mapOf("title" to "Month", "priceStars" to price, "periodDays" to 30, "isLifetime" to false, "sortOrder" to 0)
        // isPaid together with a single 30-day, non-lifetime plan priced in stars makes the
        // channel paid.
        server.put("/api/groups/$id/plans", mapOf("plans" to listOf(plan), "isPaid" to true), bob)
    }

    /**
     * Reads the first plan's server id, which appears in the preview's plan row test tag.
     */
    private fun plan(id: Int): Int = server.get("/api/groups/$id/plans", anna).getAsJsonArray("plans")[0].asJsonObject.get("id").asInt

    private fun balance(token: String): Int = server.get("/api/wallet", token).get("balance").asInt

    private fun annaIn(id: Int): Boolean =
        server.get("/api/groups/$id/members", bob).getAsJsonArray("members").any { it.asJsonObject.get("id").asInt == annaId }

    private fun launch(body: () -> Unit) {
        // use closes the scenario after body, including when an assertion throws.
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { body() }
    }

    private fun openJoinSheet(username: String) {
        awaitTag("chats_create")
        compose.onNodeWithTag("chats_create").performClick()
        // Scrolls the create menu to the join-by-username entry, which may lie below the visible
        // area.
        compose.onNodeWithTag("composer_list").performScrollToNode(hasTestTag("create_menu_JoinChannelUsername"))
        compose.onNodeWithTag("create_menu_JoinChannelUsername").performClick()
        awaitTag("join_channel_username")
        compose.onNodeWithTag("join_channel_username").performTextReplacement(username)
        compose.onNodeWithTag("create_flow_submit").performClick()
    }

    private fun findChannel(username: String) {
        openJoinSheet(username)
        awaitTag("channel_join_preview_join")
    }

    /** The latest toast, once the main looper has run what was posted to it. */
    private fun toast(): String? {
        // Runs work posted to the main looper so that a toast shown from a posted callback is
        // recorded before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * useUnmergedTree also matches tags on nodes merged into a parent's semantics.
     */
    private fun awaitTag(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
    }
}
