package com.melrarix.app.ui.feed

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.core.AppContainer
import com.melrarix.app.testing.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The feed tab from MainActivity against the stand-in server (J57, J58, J60, J61). */
@RunWith(RobolectricTestRunner::class)
class FeedFlowTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createEmptyComposeRule()
    private lateinit var token: String
    private val appSetup = object : ExternalResource() {
        override fun before() {
            AppContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            server.pointAppAt(context)
            token = server.createAccount(EMAIL, "secret-1", deviceId = DEVICE)
            server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
            context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
                .putString("device_id", DEVICE).putString("auth_token", token).commit()
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun j57_forYouShowsTheFeedAndLogsTheViewFollowingOnlyFollowedAuthors() {
        val bobId = account("bob")
        account("carl")
        server.post("/api/users/$bobId/follow", token = token)
        val bobVideo = video("bob", "bob clip")
        val carlVideo = video("carl", "carl clip")
        openFeed {
            await("feed_caption_$carlVideo")
            compose.waitUntil(10_000) { server.get("/__dev/feed").getAsJsonArray("views").any { it.asJsonObject.get("mediaId").asInt == carlVideo } }
            compose.onNodeWithTag("feed_tab_Following").performClick()
            await("feed_caption_$bobVideo")
            assertTrue(compose.onAllNodesWithTag("feed_caption_$carlVideo").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun j58_likeAndRepostCountOnTheServerAndShareOpensTheChooser() {
        account("bob")
        val id = video("bob", "bob clip")
        openFeed { scenario ->
            await("feed_like_$id")
            compose.onNodeWithTag("feed_like_$id").performClick()
            compose.waitUntil(10_000) { mediaStats(id).get("likesCount").asInt == 1 }
            compose.onNodeWithTag("feed_repost_$id").performClick()
            compose.waitUntil(10_000) { mediaStats(id).get("repostsCount").asInt == 1 }
            compose.onNodeWithTag("feed_likes_$id").assertTextEquals("1")
            compose.onNodeWithTag("feed_share_$id").performClick()
            scenario.onActivity { assertEquals(Intent.ACTION_CHOOSER, shadowOf(it).nextStartedActivity.action) }
        }
    }

    @Test
    fun j60_reportingAVideoOffersToHideItsAuthorWhoseVideosThenLeaveTheFeed() {
        account("bob")
        val id = video("bob", "bob clip")
        openFeed {
            await("feed_more_$id")
            compose.onNodeWithTag("feed_more_$id").performClick()
            compose.onNodeWithTag("feed_menu_report").performClick()
            await("feed_hide_author")
            compose.onNodeWithTag("feed_hide_author").performClick()
            await("feed_empty")
            assertEquals(1, server.get("/__dev/feed").getAsJsonArray("reports").size())
            assertTrue(server.get("/api/media/feed", token).getAsJsonArray("items").isEmpty)
        }
    }

    @Test
    fun j61_deletingOwnVideoRemovesItFromFeedAndServer() {
        val id = video("anna", "my clip")
        openFeed {
            await("feed_more_$id")
            compose.onNodeWithTag("feed_more_$id").performClick()
            compose.onNodeWithTag("feed_menu_delete").performClick()
            await("feed_delete_confirm")
            compose.onNodeWithTag("feed_delete_confirm").performClick()
            await("feed_empty")
            assertTrue(server.get("/__dev/feed").getAsJsonArray("mediaIds").isEmpty)
        }
    }

    private fun account(name: String): Int {
        val other = server.createAccount("$name@example.com", "secret-1")
        return server.put("/api/auth/profile", mapOf("name" to name, "username" to name), other)
            .getAsJsonObject("user").get("id").asInt
    }

    private fun video(name: String, caption: String): Int =
        server.post("/__dev/media", mapOf("email" to "$name@example.com", "caption" to caption)).get("id").asInt

    private fun mediaStats(id: Int) = server.get("/api/media/feed", token).getAsJsonArray("items")
        .map { it.asJsonObject }.first { it.get("id").asInt == id }.getAsJsonObject("stats")

    private fun openFeed(body: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        await("home_tab_2")
        compose.onNodeWithTag("home_tab_2").performClick()
        body(it)
    }

    private fun await(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
        const val EMAIL = "anna@example.com"
    }
}
