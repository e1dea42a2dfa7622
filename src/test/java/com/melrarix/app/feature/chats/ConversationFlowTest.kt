/*
 * Drives MainActivity's open chat end to end under Robolectric. Anna uses the UI while Bob acts
 * through HTTP calls to the server or through his own socket. The rule chain sets the order: the
 * server wraps everything, then appSetup points the app at it and creates both accounts and their
 * DM, then the compose rule wraps the test body. Each test launches the app through openChat,
 * which signs Anna in and opens the DM row. Assertions read the server's copy of the DM through
 * history and poll the semantics tree by test tag with waitUntil.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.melrarix.app.MainActivity
import com.melrarix.app.testing.StandInServer
import io.socket.client.IO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The open chat from MainActivity against the stand-in server (text messaging, reactions): Anna is
 * signed in on the app, Bob acts through the server in their DM.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationFlowTest {
    /**
     * Outermost rule of the chain, so it wraps appSetup, the compose rule and every test; every
     * helper below calls it.
     */
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Tokens returned by createAccount; passing one as the last argument of a server call acts as
     * that user. They are set in appSetup before any test body runs.
     */
    private lateinit var anna: String
    private lateinit var bob: String
    /**
     * Id of the DM group from server.contact; it stays 0 only until appSetup runs, and it feeds
     * API paths and tags such as chat_row_$dm.
     */
    private var dm = 0
    /**
     * Runs inside the server rule and outside the compose rule, so accounts exist before any
     * activity is launched.
     */
    private val appSetup = object : ExternalResource() {
        override fun before() {
            server.pointAppAt(context)
            // commit() writes synchronously, so the device id is stored before the app starts; it
            // is the same DEVICE value Anna's account is created with below.
            context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
                .putString("device_id", DEVICE).commit()
            // Anna gets DEVICE; Bob keeps the default other-device, so the two accounts never
            // share a device id.
            anna = account("anna", "Anna", DEVICE)
            bob = account("bob", "Bob")
            dm = server.contact(from = anna, to = bob)
        }
    }
    /**
     * An empty rule starts no activity; it attaches to whichever one openChat launches through
     * ActivityScenario.
     */
    private val compose = createEmptyComposeRule()

    /**
     * Order matters: server first, then accounts and DM, then the compose rule innermost around
     * the test.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun olderPageLoadsAtTheTopAndMergesInOrder() {
        (1..55).forEach { bobSays("m$it") }
        openChat {
            // The newest message (the last entry of the server's history) being drawn shows the
            // first page has rendered before any scrolling.
            awaitTag("message_${history(bob).last().id()}")
            // The first page holds the newest 50; reaching the top fetches m1..m5 before them.
            compose.onNodeWithTag("chat_messages").performScrollToIndex(0)
            // performScrollToNode throws while m1 is not in the list yet, so runCatching turns
            // each miss into another poll until the older page has merged in.
            compose.waitUntil(60_000) { runCatching { compose.onNodeWithTag("chat_messages").performScrollToNode(hasText("m1")) }.isSuccess }
            val ids = history(bob).map { it.id() }
            // With 55 messages and a 50-message first page, ids[0..4] are m1..m5 from the older
            // page, so m1 must sit above m2.
            assertTrue(top("message_${ids[0]}") < top("message_${ids[1]}"))
            // Brings the seam between the two pages into composition so both of its nodes have
            // bounds.
            compose.onNodeWithTag("chat_messages").performScrollToNode(hasText("m6"))
            // ids[4] is m5, the last of the older page, and ids[5] is m6, the oldest of the first
            // page: m5 above m6 proves the pages joined in order.
            assertTrue(top("message_${ids[4]}") < top("message_${ids[5]}"))
        }
    }

    @Test
    fun replyThenEditThenDeleteForEveryone() {
        // Id of Bob's message.
        val hello = bobSays("hello")
        openChat {
            // Choosing reply before typing makes the next send carry hello as its replyTo.
            messageMenu(hello, "message_action_reply")
            compose.onNodeWithTag("chat_input").performTextReplacement("hi bob")
            compose.onNodeWithTag("chat_send").performClick()
            compose.waitUntil(60_000) { history(bob).any { it.get("content").asString == "hi bob" } }
            // Anna's reply is the newest entry, so last() picks it.
            val mine = history(bob).last()
            assertEquals(hello, mine.getAsJsonObject("replyTo").id())
            // Edit reuses chat_input and chat_send; the wait below checks that last() changes
            // content, so the edit must not add a new message.
            messageMenu(mine.id(), "message_action_edit")
            compose.onNodeWithTag("chat_input").performTextReplacement("hi Bob!")
            compose.onNodeWithTag("chat_send").performClick()
            compose.waitUntil(60_000) { history(bob).last().get("content").asString == "hi Bob!" }
            messageMenu(mine.id(), "message_action_delete")
            // Deleting for everyone removes the message from Bob's view on the server, not just
            // from Anna's screen.
            compose.waitUntil(60_000) { history(bob).none { it.id() == mine.id() } }
        }
    }

    @Test
    fun readReceiptsBothWays() {
        val ping = bobSays("ping")
        openChat {
            // Opening marks Bob's message read; Bob sees one reader.
            compose.waitUntil(60_000) { history(bob).single { it.id() == ping }.get("readCount").asInt == 1 }
            compose.onNodeWithTag("chat_input").performTextReplacement("pong")
            compose.onNodeWithTag("chat_send").performClick()
            // A second entry means pong reached the server.
            compose.waitUntil(60_000) { history(bob).size == 2 }
            val pong = history(bob).last().id()
            // Waiting for pong's meta node first ensures the seen state below is a change and not
            // the first draw.
            awaitTag("message_meta_$pong")
            // Bob marks pong read over HTTP; the app must learn of it without any action from
            // Anna.
            server.post("/api/groups/$dm/messages/read", mapOf("messageIds" to listOf(pong)), bob)
            compose.waitUntil(60_000) {
                // The unmerged tree lets the tag and the seen text be matched on the same inner
                // node.
                compose.onAllNodes(hasTestTag("message_meta_$pong") and hasText(ChatScreenL10n.metaSeen()), useUnmergedTree = true)
                    .fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun reactionsToggleJoinAndReplace() {
        val hi = bobSays("hi")
        openChat {
            // Menu items are tagged message_react_ followed by the emoji; chips are tagged
            // reaction_ followed by id, emoji and count.
            messageMenu(hi, "message_react_\uD83D\uDC4D")
            awaitTag("reaction_${hi}_\uD83D\uDC4D_1")
            // Bob's reaction arrives over the socket; Anna's second pick replaces hers.
            server.post("/api/groups/$dm/messages/$hi/reaction", mapOf("emoji" to "\uD83D\uDC4D"), bob)
            // Bob picks the same emoji, so that chip's count goes from 1 to 2.
            awaitTag("reaction_${hi}_\uD83D\uDC4D_2")
            // Anna's second pick replaces her first, so each chip drops back to or starts at a
            // count of 1.
            messageMenu(hi, "message_react_\u2764\uFE0F")
            awaitTag("reaction_${hi}_\u2764\uFE0F_1")
            awaitTag("reaction_${hi}_\uD83D\uDC4D_1")
            // A lambda, so every poll fetches the server's current reactions afresh.
            val reactions = { history(bob).single().getAsJsonArray("reactions").map { it.asJsonObject.get("emoji").asString }.toSet() }
            compose.waitUntil(60_000) { reactions() == setOf("\uD83D\uDC4D", "\u2764\uFE0F") }
            // Anna's own reaction leads the row, ahead of Bob's older one of the same count.
            val left = { tag: String -> compose.onNodeWithTag(tag, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.left }
            // runCatching yields false while either chip is missing, so the wait keeps polling
            // instead of failing.
            compose.waitUntil(60_000) { runCatching { left("reaction_${hi}_\u2764\uFE0F_1") < left("reaction_${hi}_\uD83D\uDC4D_1") }.getOrDefault(false) }
        }
    }

    @Test
    fun typingRelayedBothWays() {
        // Bob is another client on the realtime socket, in the DM's room.
        val heard = java.util.concurrent.CopyOnWriteArrayList<Int>()
        // Only the websocket transport is used; the query carries Bob's token and a device id
        // other than Anna's.
        val bobSocket = IO.socket(server.baseUrl, IO.Options.builder().setTransports(arrayOf("websocket"))
            .setQuery("token=$bob&deviceId=other-device").build())
        // Records the userId of every typing:start event Bob's socket receives.
        bobSocket.on("typing:start") { args -> heard += (args[0] as JSONObject).getInt("userId") }
        bobSocket.connect()
        try {
            openChat {
                // Bob must be connected before group:join, or the join is not sent to the room.
                compose.waitUntil(60_000) { bobSocket.connected() }
                bobSocket.emit("group:join", dm)
                compose.waitUntil(60_000) {
                    // Emitted on every poll, so a typing:start sent before the app has joined the
                    // room is repeated until Anna's status line shows typing.
                    bobSocket.emit("typing:start", dm)
                    compose.onAllNodes(hasTestTag("chat_status") and hasText(ChatScreenL10n.typing()), useUnmergedTree = true)
                        .fetchSemanticsNodes().isNotEmpty()
                }
                // Typing a partial word is enough; no send takes place.
                compose.onNodeWithTag("chat_input").performTextReplacement("writ")
                // Any recorded userId shows Anna's typing was relayed to Bob.
                compose.waitUntil(60_000) { heard.isNotEmpty() }
            }
        } finally {
            // Closed in finally so a failing wait does not leave the socket connected after the
            // test.
            bobSocket.close()
        }
    }

    /**
     * Runs body while the DM is open in a launched MainActivity; use closes the scenario
     * afterwards, including on failure.
     */
    private fun openChat(body: () -> Unit) {
        // The token is written synchronously before launch, so MainActivity starts already signed
        // in as Anna.
        context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
            .putString("auth_token", anna).commit()
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            // The chat list loads asynchronously, so the row is awaited before it is tapped.
            awaitTag("chat_row_$dm")
            compose.onNodeWithTag("chat_row_$dm").performClick()
            awaitTag("chat_messages")
            body()
        }
    }

    /**
     * Creates the account with a fixed password, then sets its display name and username; the
     * token is returned.
     */
    private fun account(username: String, name: String, device: String = "other-device"): String =
        server.createAccount("$username@example.com", "secret-1", deviceId = device).also {
            server.put("/api/auth/profile", mapOf("name" to name, "username" to username), it)
        }

    /**
     * Returns the id of Bob's new message from the response's data object.
     */
    private fun bobSays(text: String): Int = server.post("/api/groups/$dm/messages", mapOf("content" to text), bob).getAsJsonObject("data").id()

    /**
     * The server's copy of the DM. Idles the app's main looper first: a wait that only polls the server
     * would otherwise leave the app's answers (a loaded page, its read receipt) queued until the test ends.
     */
    private fun history(token: String): List<JsonObject> {
        compose.waitForIdle()
        return server.get("/api/groups/$dm/messages?limit=100", token).getAsJsonArray("messages").map { it.asJsonObject }
    }

    private fun JsonObject.id(): Int = get("id").asInt

    /**
     * A long press opens the message menu, and the item is awaited because the menu appears after
     * a recomposition.
     */
    private fun messageMenu(id: Int, item: String) {
        awaitTag("message_$id")
        compose.onNodeWithTag("message_$id").performTouchInput { longClick() }
        awaitTag(item)
        compose.onNodeWithTag(item).performClick()
    }

    /**
     * The top edge in root coordinates; a smaller value means the node sits higher on screen.
     */
    private fun top(tag: String): Float = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot.top

    /**
     * Polls for up to 60 s; the unmerged tree also finds tags on children merged into a parent
     * node.
     */
    private fun awaitTag(tag: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        /**
         * Device id shared by the stored session and Anna's account.
         */
        const val DEVICE = "robolectric-device"
    }
}
