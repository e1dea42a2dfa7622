/*
 * Runs MainActivity under Robolectric against the StandInServer rule. Accounts, a channel, one
 * post and a subscription are made through the server's HTTP API before the activity starts. The
 * tests then drive the Compose UI by test tags and check results both on screen and on the server.
 * One test renders natively and reads window pixels to compare the comments pane with the channel
 * beneath it.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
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
import org.robolectric.annotation.GraphicsMode

/**
 * Comments under a channel post from MainActivity against the stand-in server: Anna, a
 * subscriber signed in on the app, opens the post's comments in Bob's channel and writes one.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelCommentsFlowTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var bob: String
    private var news = 0
    private var post = 0
    /**
     * Seeds the server before the activity launches, so the app starts signed in with the channel
     * already joined.
     */
    private val appSetup = object : ExternalResource() {
        override fun before() {
            // signInApp signs the app in and returns that account's token. The second account's
            // token, kept in bob, acts as the channel owner in server calls.
            val anna = server.signInApp(context, "anna@example.com", "robolectric-device")
            bob = server.createAccount("bob@example.com", "secret-1")
            // news and post hold server ids, which build both the test tags and the API paths.
            news = server.post("/api/groups/create", mapOf("name" to "News", "type" to "channel"), bob).getAsJsonObject("group").get("id").asInt
            post = server.post("/api/groups/$news/messages", mapOf("content" to "post"), bob).getAsJsonObject("data").get("id").asInt
            // Joining with the signed-in account's token puts the channel in the app's chat list.
            server.post("/api/groups/$news/join", token = anna)
        }
    }
    private val compose = createEmptyComposeRule()

    /**
     * The server is outermost because appSetup needs it running, and compose is innermost so
     * seeding is done before the UI rule starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun aCommentTypedUnderAChannelPostReachesTheServerAndCountsOnThePost() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            // The chat list loads asynchronously after launch, so the row is awaited before it is
            // clicked.
            awaitTag("chat_row_$news")
            compose.onNodeWithTag("chat_row_$news").performClick()
            // The comments entry only appears once the channel's messages have loaded.
            compose.waitUntil(15_000) { compose.onAllNodesWithText(ChatScreenL10n.commentsTitle()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(ChatScreenL10n.commentsTitle()).performClick()
            // Restricts matches to nodes inside the comments pane, since tags such as chat_input
            // can also exist outside it.
            val inComments = hasAnyAncestor(hasTestTag("channel_comments"))
            compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("chat_input") and inComments).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasTestTag("chat_input") and inComments).performTextReplacement("first!")
            compose.onNode(hasTestTag("chat_send") and inComments).performClick()
            // Checked on the server rather than the screen, so it proves the comment was stored.
            compose.waitUntil(15_000) { comments().size() == 1 }
            assertEquals("first!", comments()[0].asJsonObject.get("content").asString)
            // Back in the channel, the post's comment bar counts the new comment.
            compose.onNode(hasTestTag("chat_back") and inComments).performClick()
            // The pane's input disappearing means the pane has closed, and only then is the
            // channel's comment bar checked.
            compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("chat_input") and inComments).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText(ChatScreenL10n.commentsCountLabel(1)).assertExists()
        }
    }

    /** The first page holds the newest 50 comments; reaching the top loads the one before them. */
    @Test
    fun olderCommentsLoadAtTheTopOfTheComments() {
        (1..51).forEach { server.post("/api/groups/$news/posts/$post/comments", mapOf("content" to "c$it"), bob) }
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            awaitTag("chat_row_$news")
            compose.onNodeWithTag("chat_row_$news").performClick()
            // 51 comments are posted before launch, so the post's bar shows a count of 51 once the
            // channel loads.
            compose.waitUntil(15_000) { compose.onAllNodesWithText(ChatScreenL10n.commentsCountLabel(51)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(ChatScreenL10n.commentsCountLabel(51)).performClick()
            val inComments = hasAnyAncestor(hasTestTag("channel_comments"))
            // c51 is the newest and appears on the first page of 50, while c1 falls outside it.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("c51") and inComments).fetchSemanticsNodes().isNotEmpty() }
            // The scroll to index 0 is repeated inside waitUntil, because reaching the top loads
            // older items that land above.
            compose.waitUntil(15_000) {
                compose.onNode(hasTestTag("chat_messages") and inComments).performScrollToIndex(0)
                compose.onAllNodes(hasText("c1") and inComments).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    /**
     * NATIVE graphics mode makes view.draw produce real pixels, which the colour comparison needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theCommentsPaneCoversTheChannelBeneathIt() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { scenario ->
            awaitTag("chat_row_$news")
            compose.onNodeWithTag("chat_row_$news").performClick()
            awaitTag("message_$post")
            // The post's bubble colour, as drawn in the channel.
            val bubble = compose.onNodeWithTag("message_$post").fetchSemanticsNode().boundsInWindow
            // The most frequent colour inside that rectangle is taken as the bubble's fill.
            val bubbleColour = pixels(scenario, bubble).groupingBy { it }.eachCount().maxBy { it.value }.key
            compose.onNodeWithText(ChatScreenL10n.commentsTitle()).performClick()
            val inComments = hasAnyAncestor(hasTestTag("channel_comments"))
            compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("chat_input") and inComments).fetchSemanticsNodes().isNotEmpty() }
            // Lets pending recomposition and drawing finish before the pixels are read.
            compose.waitForIdle()
            // Where the post was, the comments pane shows none of its bubble.
            val shown = pixels(scenario, bubble)
            // Fewer than 1 in 20 pixels may still match. For example, a 200 by 100 area allows
            // under 1000 of its 20000.
            assertTrue(shown.count { it == bubbleColour } < shown.size / 20)
        }
    }

    /** The window's pixels inside [area], as drawn now. */
    private fun pixels(scenario: ActivityScenario<MainActivity>, area: Rect): List<Int> {
        // lateinit because the bitmap is assigned inside onActivity, which runs the block on the
        // main thread before returning.
        lateinit var bitmap: Bitmap
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // A full-window ARGB_8888 bitmap drawn from the decor view, so pixel coordinates line
            // up with boundsInWindow.
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        // Walks rows top to bottom, each left to right. Float bounds are truncated by toInt, and
        // the bottom and right edges are excluded.
        return (area.top.toInt() until area.bottom.toInt()).flatMap { y ->
            (area.left.toInt() until area.right.toInt()).map { x -> bitmap.getPixel(x, y) }
        }
    }

    /**
     * Read from the server with the owner's token, independent of what the app shows.
     */
    private fun comments() = server.get("/api/groups/$news/posts/$post/comments", bob).getAsJsonArray("messages")

    /**
     * useUnmergedTree also finds tags on nodes whose semantics are merged into a parent.
     */
    private fun awaitTag(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}
