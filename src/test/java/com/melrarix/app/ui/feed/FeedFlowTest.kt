/*
 * Each test seeds the StandInServer over REST or its /__dev endpoints, launches MainActivity,
 * switches to the feed tab and drives the screen by test tags. It then checks both what the screen
 * shows and what the server recorded. The rule chain starts the server first, signs the app in as
 * EMAIL through appSetup, and only then lets the compose rule attach, so every test opens an
 * already signed-in app. Because the feed's work resumes on the main looper, all waiting goes
 * through waitFor, which runs that looper before each check instead of relying on compose idling
 * alone.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.core.settings.AppSettingsStore
import com.melrarix.app.testing.StandInServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The feed tab from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the side column of a page fits
class FeedFlowTest {
    /**
     * Outermost rule in the chain, so it is running before appSetup signs in and stays up until
     * the compose rule has finished.
     */
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createEmptyComposeRule()
    /**
     * Set by appSetup before every test and used as the signed-in user's token for REST checks.
     */
    private lateinit var token: String
    private val appSetup = object : ExternalResource() {
        override fun before() {
            // Runs after the server rule has started and before the compose rule, so the token is
            // ready when a test body seeds data with it.
            token = server.signInApp(context, EMAIL, DEVICE)
        }
    }

    /**
     * RuleChain order is server, then sign-in, then compose; moving compose outward would attach
     * it before the app is signed in.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun forYouShowsTheFeedAndLogsTheViewFollowingOnlyFollowedAuthors() {
        // Only bob is followed; carl exists so that For You and Following differ.
        val bobId = account("bob")
        account("carl")
        server.post("/api/users/$bobId/follow", token = token)
        val bobVideo = video("bob", "bob clip")
        val carlVideo = video("carl", "carl clip")
        openFeed {
            await("feed_caption_$carlVideo")
            // For You must first report the view of carl's clip to the server; the dev feed's
            // views list records it by mediaId.
            waitFor { server.get("/__dev/feed").getAsJsonArray("views").any { it.asJsonObject.get("mediaId").asInt == carlVideo } }
            compose.onNodeWithTag("feed_tab_Following").performClick()
            await("feed_caption_$bobVideo")
            // Following keeps only followed authors, so carl's caption must be gone once bob's is
            // shown.
            assertTrue(compose.onAllNodesWithTag("feed_caption_$carlVideo").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun theCurrentPagePlaysItsUploadedBytesAndATapPausesIt() {
        account("bob")
        // The clip is sent base64-encoded so the dev endpoint stores real bytes that the player
        // then fetches.
        val clip = Base64.getEncoder().encodeToString(emptyClip())
        val id = server.post("/__dev/media", mapOf("email" to "bob@example.com", "caption" to "clip", "bytes" to clip)).get("id").asInt
        openFeed {
            // The player's clock is Robolectric's: it moves on only while the test lets time pass.
            waitFor(Duration.ofMillis(20)) { shown("feed_playing_$id") }
            // byteRequests lists every byte fetch by mediaId, which shows the player loaded this
            // upload rather than some other source.
            assertTrue(server.get("/__dev/feed").getAsJsonArray("byteRequests").any { it.asJsonObject.get("mediaId").asInt == id })
            // A tap on the page itself toggles playback; the tags feed_playing_ and feed_paused_
            // expose the state.
            compose.onNodeWithTag("feed_item_$id").performClick()
            waitFor(Duration.ofMillis(20)) { shown("feed_paused_$id") && !shown("feed_playing_$id") }
            compose.onNodeWithTag("feed_item_$id").performClick()
            waitFor(Duration.ofMillis(20)) { shown("feed_playing_$id") && !shown("feed_paused_$id") }
        }
    }

    @Test
    fun likeAndRepostCountOnTheServerAndShareOpensTheChooser() {
        account("bob")
        val id = video("bob", "bob clip")
        // The scenario is needed here only to read the intent the share button started.
        openFeed { scenario ->
            await("feed_like_$id")
            compose.onNodeWithTag("feed_like_$id").performClick()
            // The server's own stats are polled, because the screen may update optimistically
            // before the request lands.
            waitFor { mediaStats(id).get("likesCount").asInt == 1 }
            compose.onNodeWithTag("feed_repost_$id").performClick()
            waitFor { mediaStats(id).get("repostsCount").asInt == 1 }
            compose.onNodeWithTag("feed_likes_$id").assertTextEquals("1")
            compose.onNodeWithTag("feed_share_$id").performClick()
            // nextStartedActivity takes the intent the activity started; a chooser action means
            // share wrapped its intent in the system chooser.
            scenario.onActivity { assertEquals(Intent.ACTION_CHOOSER, shadowOf(it).nextStartedActivity.action) }
        }
    }

    @Test
    fun commentAndReplyFromTheCommentsSheet() {
        account("bob")
        val id = video("bob", "bob clip")
        openFeed {
            await("feed_comments_$id")
            compose.onNodeWithTag("feed_comments_$id").performClick()
            await("feed_comment_input")
            compose.onNodeWithTag("feed_comment_input").performTextInput("first!")
            compose.onNodeWithTag("feed_comment_send").performClick()
            // The sheet's send is confirmed on the server before the comment id is read.
            waitFor { mediaStats(id).get("commentsCount").asInt == 1 }
            // The video has exactly one comment at this point, so items[0] is the comment just
            // sent.
            val commentId = server.get("/api/media/$id/comments", token).getAsJsonArray("items")[0].asJsonObject.get("id").asInt
            await("feed_comment_$commentId")
            // Reply switches the same input field into reply mode for this comment, so the second
            // send is posted with it as the parent.
            compose.onNodeWithTag("feed_comment_reply_$commentId").performClick()
            compose.onNodeWithTag("feed_comment_input").performTextInput("a reply")
            compose.onNodeWithTag("feed_comment_send").performClick()
            // Querying with parentId lists only replies, so a size of 1 shows the second send
            // became a reply and not a new root comment.
            waitFor { server.get("/api/media/$id/comments?parentId=$commentId", token).getAsJsonArray("items").size() == 1 }
            val replyId = server.get("/api/media/$id/comments?parentId=$commentId", token).getAsJsonArray("items")[0].asJsonObject.get("id").asInt
            await("feed_reply_$replyId")
            // The count text sits inside a merged button node, so only the unmerged tree has it as
            // its own node; 2 counts the root comment and the reply.
            compose.onNodeWithTag("feed_comments_count_$id", useUnmergedTree = true).assertTextEquals("2")
        }
    }

    @Test
    fun repliesLoadOnDemandAndAReplyIsLiked() {
        // Bob posts the root and the reply himself, so the app only loads them and sends nothing
        // itself.
        val bob = server.createAccount("bob@example.com", "secret-1")
        server.put("/api/auth/profile", mapOf("name" to "bob", "username" to "bob"), bob)
        val id = video("bob", "bob clip")
        val rootId = server.post("/api/media/$id/comments", mapOf("text" to "root"), bob).get("id").asInt
        val replyId = server.post("/api/media/$id/comments", mapOf("text" to "answer", "parentId" to rootId), bob).get("id").asInt
        openFeed {
            await("feed_comments_$id")
            compose.onNodeWithTag("feed_comments_$id").performClick()
            await("feed_comment_replies_$rootId")
            // Replies are not fetched with the sheet: before the replies button is tapped, the
            // reply's node does not exist.
            assertTrue(compose.onAllNodesWithTag("feed_reply_$replyId").fetchSemanticsNodes().isEmpty())
            compose.onNodeWithTag("feed_comment_replies_$rootId").performClick()
            await("feed_reply_like_$replyId")
            compose.onNodeWithTag("feed_reply_like_$replyId").performClick()
            // The like is checked through the single-comment endpoint, whose liked flag is seen
            // from the token's user, Anna.
            waitFor { server.get("/api/media/comments/$replyId", token).getAsJsonObject("comment").get("liked").asBoolean }
            compose.onNodeWithTag("feed_reply_like_${replyId}_count", useUnmergedTree = true).assertTextEquals("1")
        }
    }

    @Test
    fun repliesPastTheFirstPageLoadFromTheCursor() {
        val bob = server.createAccount("bob@example.com", "secret-1")
        server.put("/api/auth/profile", mapOf("name" to "bob", "username" to "bob"), bob)
        val id = video("bob", "bob clip")
        val rootId = server.post("/api/media/$id/comments", mapOf("text" to "root"), bob).get("id").asInt
        // 21 replies in creation order, so replies.first() is the oldest and replies.last() the
        // newest.
        val replies = (1..21).map { server.post("/api/media/$id/comments", mapOf("text" to "r$it", "parentId" to rootId), bob).get("id").asInt }
        openFeed {
            await("feed_comments_$id")
            compose.onNodeWithTag("feed_comments_$id").performClick()
            await("feed_comment_replies_$rootId")
            compose.onNodeWithTag("feed_comment_replies_$rootId").performClick()
            await("feed_comment_more_replies_$rootId")
            // Newest first, 20 a page: the oldest reply comes with the second page.
            assertTrue(shown("feed_reply_${replies.last()}") && !shown("feed_reply_${replies.first()}"))
            // The more-replies button can sit below the sheet's visible area, so it is scrolled to
            // before the click.
            compose.onNodeWithTag("feed_comment_more_replies_$rootId").performScrollTo().performClick()
            await("feed_reply_${replies.first()}")
            // After the second page the cursor is spent and the button disappears.
            assertTrue(!shown("feed_comment_more_replies_$rootId"))
        }
    }

    @Test
    fun reportingAVideoOffersToHideItsAuthorWhoseVideosThenLeaveTheFeed() {
        account("bob")
        val id = video("bob", "bob clip")
        openFeed {
            await("feed_more_$id")
            compose.onNodeWithTag("feed_more_$id").performClick()
            compose.onNodeWithTag("feed_menu_report").performClick()
            await("feed_hide_author")
            // Hiding the author is offered only after a report is sent; the dev feed then shows
            // exactly one report.
            compose.onNodeWithTag("feed_hide_author").performClick()
            await("feed_empty")
            assertEquals(1, server.get("/__dev/feed").getAsJsonArray("reports").size())
            // The feed endpoint for Anna comes back empty, so hiding removes the author's videos
            // on the server, not only on the screen.
            assertTrue(server.get("/api/media/feed", token).getAsJsonArray("items").isEmpty)
        }
    }

    @Test
    fun deletingOwnVideoRemovesItFromFeedAndServer() {
        // Posted under EMAIL's address, so the video belongs to the signed-in user and the menu
        // offers delete and manage.
        val id = video("anna", "my clip")
        openFeed {
            await("feed_more_$id")
            compose.onNodeWithTag("feed_more_$id").performClick()
            compose.onNodeWithTag("feed_menu_delete").performClick()
            await("feed_delete_confirm")
            compose.onNodeWithTag("feed_delete_confirm").performClick()
            await("feed_empty")
            // The dev listing of all media ids shows the video was deleted on the server and not
            // just dropped from the list.
            assertTrue(server.get("/__dev/feed").getAsJsonArray("mediaIds").isEmpty)
        }
    }

    @Test
    fun ownVideoSettingsSaveCaptionAndPermissions() {
        val id = video("anna", "draft caption")
        openFeed {
            await("feed_more_$id")
            compose.onNodeWithTag("feed_more_$id").performClick()
            compose.onNodeWithTag("feed_menu_manage").performClick()
            await("feed_manage_caption")
            compose.onNodeWithTag("feed_manage_caption").performTextClearance()
            compose.onNodeWithTag("feed_manage_caption").performTextInput("final caption")
            // The comments switch starts on; one click turns it off, which the permissions check
            // below expects as allowComments false.
            compose.onNodeWithTag("feed_manage_comments").performClick()
            compose.onNodeWithTag("feed_manage_save").performClick()
            // Waits for the manage sheet to close and the caption to return, so the assertions
            // read the saved state.
            waitFor { shown("feed_caption_$id") && !shown("feed_manage_caption") }
            compose.onNodeWithTag("feed_caption_$id").assertTextEquals("final caption")
            val item = server.get("/api/media/feed", token).getAsJsonArray("items")[0].asJsonObject
            assertEquals("final caption", item.get("caption").asString)
            assertEquals(false, item.getAsJsonObject("permissions").get("allowComments").asBoolean)
        }
    }

    @Test
    fun searchFindsAUserAndAVideoAndFollowsTheUser() {
        val bobId = account("bob")
        val id = video("bob", "sunset over the sea")
        // Two of bob's videos, so the search must filter and not just list everything.
        val other = video("bob", "breakfast")
        openFeed {
            await("feed_search_open")
            compose.onNodeWithTag("feed_search_open").performClick()
            compose.onNodeWithTag("feed_search_input").performTextInput("sunset")
            // Before the query the Top list holds both videos; the search keeps only the match.
            waitFor { shown("feed_search_video_$id") && !shown("feed_search_video_$other") }
            compose.onNodeWithTag("feed_search_input").performTextClearance()
            compose.onNodeWithTag("feed_search_input").performTextInput("bob")
            // The query bob matches the user by name, and the user row carries its own follow
            // button.
            await("feed_search_user_$bobId")
            compose.onNodeWithTag("feed_search_follow_$bobId").performClick()
            waitFor { server.get("/api/users/$bobId/stats", token).get("isFollowing").asBoolean }
            // The video match from the previous query is expected to be still listed after "bob"
            // is typed, and opening it leads to that video's feed page.
            compose.onNodeWithTag("feed_search_video_$id").performClick()
            await("feed_caption_$id")
        }
    }

    @Test
    fun theSameVideoOpenedFromSearchAgainIsPagedBackTo() {
        account("bob")
        // other is posted first and id second; the comment below calls other the older video,
        // reached by swiping up from id.
        val other = video("bob", "breakfast")
        val id = video("bob", "sunset over the sea")
        openFeed {
            // Local helper so the same open-from-search path runs twice; the second run must land
            // on id again even though the feed is showing other.
            fun openFromSearch() {
                await("feed_search_open")
                compose.onNodeWithTag("feed_search_open").performClick()
                compose.onNodeWithTag("feed_search_input").performTextInput("sunset")
                await("feed_search_video_$id")
                compose.onNodeWithTag("feed_search_video_$id").performClick()
                await("feed_caption_$id")
            }
            openFromSearch()
            // Paged on to the older video, then the same search result is opened again.
            compose.onNodeWithTag("feed_item_$id").performTouchInput { swipeUp() }
            await("feed_caption_$other")
            openFromSearch()
        }
    }

    @Test
    fun theSoundPageListsTheVideosThatUseTheSoundWithTheOriginalMarked() {
        account("bob")
        account("carl")
        val original = video("bob", "bob original")
        // Right after bob's only video is posted, items[0] is that video, and its sound id becomes
        // the shared sound.
        val soundId = server.get("/api/media/feed", token).getAsJsonArray("items")[0].asJsonObject.getAsJsonObject("sound").get("id").asInt
        val unrelated = video("carl", "other")
        // reuse takes the same soundId; unrelated gets its own, so it must not show on the sound
        // page.
        val reuse = server.post("/__dev/media", mapOf("email" to "carl@example.com", "caption" to "carl dance", "soundId" to soundId)).get("id").asInt
        openFeed {
            await("feed_sound_$reuse")
            compose.onNodeWithTag("feed_sound_$reuse").performClick()
            await("feed_sound_tile_$original")
            await("feed_sound_tile_$reuse")
            await("feed_sound_original_$original")
            // Only the video that first used the sound carries the original mark; the reuse is
            // listed without it.
            assertTrue(!shown("feed_sound_tile_$unrelated") && !shown("feed_sound_original_$reuse"))
            // The posts count covers the original and the reuse, so 2 is expected.
            compose.onNodeWithTag("feed_sound_posts").assertTextEquals(FeedL10n.soundPosts(2))
        }
    }

    @Test
    fun aRecordedVideoIsUploadedPublishedAndShownInTheFeedAndOnTheProfile() {
        openFeed {
            await("feed_record_open")
            compose.onNodeWithTag("feed_record_open").performClick()
            await("feed_record_toggle")
            // The first click starts recording and the second stops it, which opens the publish
            // form.
            compose.onNodeWithTag("feed_record_toggle").performClick()
            compose.onNodeWithTag("feed_record_toggle").performClick()
            await("feed_publish_caption")
            compose.onNodeWithTag("feed_publish_caption").performTextInput("my first clip")
            compose.onNodeWithTag("feed_publish_submit").performClick()
            // The feed starts empty in this test, so one item means the upload was published.
            waitFor { server.get("/api/media/feed", token).getAsJsonArray("items").size() == 1 }
            val item = server.get("/api/media/feed", token).getAsJsonArray("items")[0].asJsonObject
            assertEquals("my first clip", item.get("caption").asString)
            val id = item.get("id").asInt
            await("feed_caption_$id")
            // home_tab_4 is the profile tab; the new video's caption must appear in its All list.
            compose.onNodeWithTag("home_tab_4").performClick()
            await("profile_content_All")
            waitFor { compose.onAllNodesWithText("my first clip").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun theGoldenHeartSendsTheDefaultDonationToTheAuthor() {
        val bobId = account("bob")
        val id = video("bob", "bob clip")
        // Anna starts this test with 10 credits and a default gift of 3: after one tap the wallet
        // must hold 10 - 3 = 7.
        server.post("/__dev/credit", mapOf("email" to EMAIL, "amount" to 10))
        AppSettingsStore(context).updateHeartsFeedDefaultDonationAmount(3)
        openFeed {
            await("feed_donate_$id")
            compose.onNodeWithTag("feed_donate_$id").performClick()
            waitFor { server.get("/__dev/feed").getAsJsonArray("donations").size() == 1 }
            val donation = server.get("/__dev/feed").getAsJsonArray("donations")[0].asJsonObject
            // The donation record ties the amount to both the video and its author's id.
            assertEquals(listOf(id, bobId, 3), listOf(donation.get("mediaId").asInt, donation.get("toId").asInt, donation.get("amount").asInt))
            assertEquals(7, server.get("/api/wallet", token).get("balance").asInt)
        }
    }

    @Test
    fun withConfirmationOnNothingIsSentUntilConfirmed() {
        account("bob")
        val id = video("bob", "bob clip")
        server.post("/__dev/credit", mapOf("email" to EMAIL, "amount" to 5))
        // Only confirmation is set here; the amount stays at the settings default.
        AppSettingsStore(context).updateHeartsFeedConfirmDonation(true)
        openFeed {
            await("feed_donate_$id")
            compose.onNodeWithTag("feed_donate_$id").performClick()
            await("feed_donate_confirm")
            assertTrue(server.get("/__dev/feed").getAsJsonArray("donations").isEmpty)
            compose.onNodeWithTag("feed_donate_confirm").performClick()
            waitFor { server.get("/__dev/feed").getAsJsonArray("donations").size() == 1 }
            // 5 credited and 4 left, so the confirmed donation moved 1.
            assertEquals(4, server.get("/api/wallet", token).get("balance").asInt)
        }
    }

    @Test
    fun aDonationAboveTheBalanceShowsTheNoticeAndMovesNothing() {
        account("bob")
        val id = video("bob", "bob clip")
        // Balance 2 against a default gift of 5: the tap must not send anything.
        server.post("/__dev/credit", mapOf("email" to EMAIL, "amount" to 2))
        AppSettingsStore(context).updateHeartsFeedDefaultDonationAmount(5)
        openFeed {
            await("feed_donate_$id")
            compose.onNodeWithTag("feed_donate_$id").performClick()
            // The shortage shows only as a toast, which ShadowToast exposes as text.
            waitFor { ShadowToast.getTextOfLatestToast() == FeedL10n.donateNotEnough() }
            assertEquals(2, server.get("/api/wallet", token).get("balance").asInt)
        }
    }

    /**
     * Creates a user, sets both name and username to name, and returns the user id from the
     * profile response.
     */
    private fun account(name: String): Int {
        val other = server.createAccount("$name@example.com", "secret-1")
        return server.put("/api/auth/profile", mapOf("name" to name, "username" to name), other)
            .getAsJsonObject("user").get("id").asInt
    }

    /**
     * The dev endpoint posts as the account with that email and returns the new media id.
     */
    private fun video(name: String, caption: String): Int =
        server.post("/__dev/media", mapOf("email" to "$name@example.com", "caption" to caption)).get("id").asInt

    /**
     * first throws if the video is not in Anna's feed, so callers use it only for videos that are
     * listed.
     */
    private fun mediaStats(id: Int) = server.get("/api/media/feed", token).getAsJsonArray("items")
        .map { it.asJsonObject }.first { it.get("id").asInt == id }.getAsJsonObject("stats")

    /**
     * home_tab_2 is the feed tab; use closes the scenario, and so the activity, once body returns
     * or throws.
     */
    private fun openFeed(body: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        await("home_tab_2")
        compose.onNodeWithTag("home_tab_2").performClick()
        body(it)
    }

    /**
     * Waits up to the 30-second limit of waitFor, also running the main looper.
     */
    private fun await(tag: String) = waitFor { shown(tag) }

    /**
     * Uses the unmerged tree so tags on children merged into a clickable parent are still found.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The feed's actions resume on Dispatchers.Main: the main looper is run (for step) before every check. */
    private fun waitFor(step: Duration = Duration.ZERO, condition: () -> Boolean) =
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(step); condition() }

    /** An MP4 as a camera with no sensor records it: the file type and a movie header, no tracks. */
    private fun emptyClip(): ByteArray {
        // Writes the boxes back to back first, then splits them so the movie header can be wrapped
        // in a moov box.
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        // The ftyp box: 4 size bytes, 8 type and brand bytes, 4 version bytes and 4
        // compatible-brand bytes, 20 in all, as its size field states.
        data.writeInt(20); data.writeBytes("ftypisom"); data.writeInt(512); data.writeBytes("isom")
        // The mvhd box starts here; its fields add up to 4 + 4 + 12 + 12 + 2 + 10 + 36 + 24 + 4 =
        // 108 bytes, matching its size field.
        data.writeInt(108); data.writeBytes("mvhd"); data.writeInt(0); data.writeInt(0); data.writeInt(0)
        data.writeInt(1000); data.writeInt(2000); data.writeInt(0x00010000); data.writeShort(0x0100); data.write(ByteArray(10))
        intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach(data::writeInt)
        data.write(ByteArray(24)); data.writeInt(1)
        // Everything after the first 20 bytes is the 108-byte mvhd box.
        val mvhd = out.toByteArray().copyOfRange(20, out.size())
        // The result is ftyp, then an 8-byte moov header whose size is 8 + 108 = 116, then mvhd,
        // so the movie header sits inside moov.
        return out.toByteArray().copyOfRange(0, 20) + ByteBuffer.allocate(8).putInt(8 + mvhd.size).put("moov".toByteArray()).array() + mvhd
    }

    /**
     * Anna's device id and email, shared by sign-in and the tests that credit or post as her.
     */
    private companion object {
        const val DEVICE = "robolectric-device"
        const val EMAIL = "anna@example.com"
    }
}
