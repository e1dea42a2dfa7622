/*
 * Drives the notifications tab of MainActivity in Robolectric against a StandInServer, seeding
 * notices through the server's API and /__dev routes before the activity starts. Each test builds
 * its server state first, and then openTab launches the activity, selects tab 3 and runs UI steps
 * that wait on test tags with await. The rule chain starts the server, then signs the app in as
 * Anna and keeps her token, and only then creates the compose rule, so the activity finds a
 * session. Results are checked both on screen and by polling the server with Anna's token.
 */
package com.melrarix.app.ui.notifications

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.testing.StandInServer
import java.time.OffsetDateTime
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notifications tab from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTabTest {
    /**
     * Outermost rule in the chain, so it is running before appSetup signs the app in against it.
     */
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createEmptyComposeRule()
    /**
     * Anna's bearer token, set by appSetup.before; reading it before that rule has run throws.
     */
    private lateinit var token: String
    private val appSetup = object : ExternalResource() {
        override fun before() {
            token = server.signInApp(context, EMAIL, DEVICE)
        }
    }

    /**
     * The order matters: server first, then the sign-in, and the compose rule innermost, so every
     * test body runs with a live server and a stored session.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun followShowsUnderSubscriptionsOpensReadAndIsFollowedBack() {
        val bob = server.createAccount("bob@example.com", "secret-1")
        // Bob's id comes from the profile update's reply because the public profile's test tag is
        // built from it.
        val bobId = server.put("/api/auth/profile", mapOf("name" to "Bob", "username" to "bob"), bob)
            .getAsJsonObject("user").get("id").asInt
        val annaId = server.get("/api/auth/me", token).getAsJsonObject("user").get("id").asInt
        // Bob follows Anna, which gives her exactly one notice, so it is tagged notification_1 and
        // starts unread.
        server.post("/api/users/$annaId/follow", token = bob)
        openTab {
            await("notification_unread_1")
            // The only notice is a follow, so the LIKES filter must leave the list empty.
            compose.onNodeWithTag("notifications_category_LIKES").performClick()
            await("notifications_empty")
            compose.onNodeWithTag("notifications_category_SUBSCRIPTIONS").performClick()
            await("notification_1")
            compose.onNodeWithTag("notification_1").performClick()
            await("public_profile_$bobId")
            // Polls the server until the first notice has a non-null readAt, so opening the notice
            // has to mark it read on the server.
            compose.waitUntil(10_000) { !server.get("/api/notifications", token).getAsJsonArray("items")[0].asJsonObject.get("readAt").isJsonNull }
            compose.onNodeWithTag("public_profile_follow").performClick()
            // Asks Bob's stats with Anna's token; isFollowing turning true shows her follow-back
            // reached the server.
            compose.waitUntil(10_000) { server.get("/api/users/$bobId/stats", token).get("isFollowing").asBoolean }
        }
    }

    @Test
    fun messageNoticeOpensThatChatInTheChatsTab() {
        val chatId = server.post("/api/groups/create", mapOf("name" to "Book club"), token).getAsJsonObject("group").get("id").asInt
        server.post("/api/groups/$chatId/messages", mapOf("content" to "See you at six"), token)
        // A message notice carrying groupId, so tapping it should lead to that chat.
        server.post("/__dev/notify", mapOf("email" to EMAIL, "title" to "New message", "groupId" to chatId))
        openTab {
            await("notification_1")
            compose.onNodeWithTag("notification_1").performClick()
            // The tap switches to tab 1 before the chat screen itself is awaited.
            await("home_tab_content_1")
            await("chat_screen_$chatId")
            compose.waitUntil(15_000) { compose.onAllNodesWithText("See you at six").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun likeNoticeOpensThatVideoInTheFeed() {
        val bob = server.createAccount("bob@example.com", "secret-1")
        server.put("/api/auth/profile", mapOf("name" to "Bob", "username" to "bob"), bob)
        val mine = server.post("/__dev/media", mapOf("email" to EMAIL, "caption" to "Sunset")).get("id").asInt
        // Bob's newer video leads the feed on its own.
        val newer = server.post("/__dev/media", mapOf("email" to "bob@example.com", "caption" to "Harbour")).get("id").asInt
        // Bob likes Anna's video, which makes the like notice the LIKES filter shows.
        server.post("/api/media/$mine/like", token = bob)
        openTab {
            compose.onNodeWithTag("notifications_category_LIKES").performClick()
            await("notification_1")
            compose.onNodeWithTag("notification_1").performClick()
            await("feed_item_$mine")
            compose.onNodeWithTag("feed_caption_$mine").assertIsDisplayed()
            // Bob's newer video would head the feed, so its absence shows the feed opened at
            // Anna's video and not at its usual top.
            assertTrue(compose.onAllNodesWithTag("feed_item_$newer").fetchSemanticsNodes().isEmpty())
        }
    }

    /** openActivity: a system notice about a chat this user no longer has gets "system chat not found". */
    @Test
    fun noticeAboutAChatThatIsGoneShowsTheNotice() {
        // Anna has no chats in this test, so group 999 is one she does not have.
        server.post("/__dev/notify", mapOf("email" to EMAIL, "title" to "New message", "groupId" to 999))
        openTab {
            await("notification_1")
            compose.onNodeWithTag("notification_1").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText(NotificationsL10n.systemChatMissing()).fetchSemanticsNodes().isNotEmpty() }
            // After the notice is shown the app stays on the notifications tab.
            await("home_tab_content_3")
        }
    }

    /** NotificationPeriod: Day keeps the last 24 hours, Week 7 days, Month one calendar month. */
    @Test
    fun periodKeepsOnlyNoticesNewerThanItsCutoff() {
        // Three notices dated 3, 20 and 40 days back. Only the 3-day one shows at first; Month
        // adds the 20-day one but not the 40-day one; Day keeps none, so the empty state shows.
        listOf(3L, 20L, 40L).forEach { days ->
            server.post("/__dev/notify", mapOf("email" to EMAIL, "title" to "$days", "createdAt" to OffsetDateTime.now().minusDays(days).toString()))
        }
        openTab {
            await("notification_1")
            assertTrue(compose.onAllNodesWithTag("notification_2").fetchSemanticsNodes().isEmpty())
            compose.onNodeWithTag("notifications_period_Month").performClick()
            await("notification_2")
            assertTrue(compose.onAllNodesWithTag("notification_3").fetchSemanticsNodes().isEmpty())
            compose.onNodeWithTag("notifications_period_Day").performClick()
            await("notifications_empty")
        }
    }

    /**
     * The scenario is closed by use once body returns; the tab row is awaited first because the
     * first frame may not be composed yet.
     */
    private fun openTab(body: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        await("home_tab_3")
        compose.onNodeWithTag("home_tab_3").performClick()
        body()
    }

    /**
     * Searches the unmerged tree so tags on children merged into a clickable parent are still
     * found; waitUntil fails the test after 15 seconds.
     */
    private fun await(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        /**
         * Device id given to signInApp along with Anna's email.
         */
        const val DEVICE = "robolectric-device"
        const val EMAIL = "anna@example.com"
    }
}
