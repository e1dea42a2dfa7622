/*
 * Robolectric UI tests that launch MainActivity against StandInServer and drive the chats tab:
 * ordering, folders, row menus, requests, the create menu, composer search, invites and links.
 * Before each test, appSetup points the app at the server and stores DEVICE as the app's device
 * id. It then creates anna on that device and bob on another. Each launch writes anna's token into
 * the session preferences, so the app starts signed in. Tests seed server state first, act through
 * test tags, and then check results either on the server through the group helpers or by polling
 * the semantics tree.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/**
 * The chats tab from MainActivity against the stand-in server: Anna is signed in on the
 * app; Bob and Carol act through the server as other clients.
 */
@RunWith(RobolectricTestRunner::class)
class ChatListFlowTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var anna: String
    private lateinit var bob: String
    /**
     * Runs after the server rule and before compose, so the app's target and its device id are set
     * before any account exists or any activity starts.
     */
    private val appSetup = object : ExternalResource() {
        override fun before() {
            server.pointAppAt(context)
            // commit writes synchronously, so the device id is stored before the first launch
            // reads the session preferences.
            context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
                .putString("device_id", DEVICE).commit()
            // anna shares the app's device id, while bob gets the account() default of
            // other-device.
            anna = account("anna", "Anna", DEVICE)
            bob = account("bob", "Bob")
        }
    }
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun pinnedFirstThenNewestAndRealtimeUnread() {
        val older = group(anna, "Older")
        val pinned = group(anna, "Pinned")
        // The message gives Older its latest activity; Pinned stays empty but is pinned just
        // after.
        server.post("/api/groups/$older/messages", mapOf("content" to "hi"), anna)
        server.post("/api/groups/$pinned/pin", mapOf("pinned" to true), anna)
        val dm = server.contact(from = anna, to = bob)
        launch {
            awaitTag("chat_row_$older")
            // A smaller top means higher on screen, because top() reads the node's bounds in root
            // coordinates.
            assertTrue(top("chat_row_$pinned") < top("chat_row_$older"))
            // The new message's id sits under data; it is needed below to mark exactly that
            // message read.
            val ping = server.post("/api/groups/$dm/messages", mapOf("content" to "ping"), bob).getAsJsonObject("data").get("id").asInt
            awaitTag("chat_row_${dm}_unread")
            // The newest message moves the DM above the older group, below the pinned one.
            assertTrue(top("chat_row_$dm") < top("chat_row_$older"))
            assertTrue(top("chat_row_$pinned") < top("chat_row_$dm"))
            // Read on Anna's other device: message:read clears the badge here.
            server.post("/api/groups/$dm/messages/read", mapOf("messageIds" to listOf(ping)), anna)
            // The unread marker is a separate tagged node under the row, so it is looked for in
            // the unmerged tree and the wait passes once it is gone.
            compose.waitUntil(60_000) { compose.onAllNodesWithTag("chat_row_${dm}_unread", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aGroupRenamedOnTheServerIsRenamedInTheRunningList() {
        val club = group(bob, "Club")
        server.post("/api/groups/$club/join", token = anna)
        launch {
            awaitTag("chat_row_$club")
            compose.onNodeWithTag("chat_row_$club").performClick()
            awaitTag("chat_screen_$club")
            // Bob renames the group through the server while anna's chat is open; nothing in the
            // app triggers a reload.
            server.put("/api/groups/$club/update", mapOf("name" to "Book club"), bob)
            // The open chat's title follows the rename, and so does its row once the chat is closed.
            compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("chat_title") and hasText("Book club")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("chat_screen_back").performClick()
            val renamed = hasTestTag("chat_row_$club") and hasText("Book club")
            compose.waitUntil(15_000) { compose.onAllNodes(renamed).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun foldersShowOnlyTheirKind() {
        val team = group(anna, "Team")
        // id() reads the group id either from the create response's group wrapper or from a flat
        // object.
        val news = server.post("/api/groups/create", mapOf("name" to "News", "type" to "channel"), anna).id()
        launch {
            awaitTag("chat_row_$team")
            compose.onNodeWithTag("chats_folders_toggle").performClick()
            // The chips and the header speak the app's language, not the folders' code names.
            compose.onNodeWithTag("chats_folder_Channels").assertTextEquals("Каналы")
            compose.onNodeWithTag("chats_folder_Channels").performClick()
            compose.onNodeWithTag("chats_folders_toggle").assertTextEquals("Каналы")
            // The group's row must vanish under the channel folder, while the channel's row stays.
            compose.waitUntil(5_000) { compose.onAllNodesWithTag("chat_row_$team").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithTag("chat_row_$news").assertExists()
            // The folder choice outlives the screen (per user, in memory): leave All for the next test.
            compose.onNodeWithTag("chats_folder_All").performClick()
        }
    }

    /** On a narrow phone: the requests row scrolls sideways and leaves room for the list. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    fun aNarrowPhoneShowsTheChatRows() {
        val team = group(anna, "Team")
        launch {
            awaitTag("chat_row_$team")
            // assertIsDisplayed fails if the row's title is composed but clipped off screen.
            compose.onNodeWithText("Team", useUnmergedTree = true).assertIsDisplayed()
        }
    }

    @Test
    fun pinAndMuteFromTheRowMenu() {
        val team = group(anna, "Team")
        launch {
            // Each menu action reopens the row menu by long press, as rowMenu does.
            rowMenu("chat_row_$team", "chat_menu_pin")
            awaitTag("chat_row_${team}_pinned")
            rowMenu("chat_row_$team", "chat_menu_mute")
            awaitTag("chat_row_${team}_muted")
            // The UI markers can appear before the server stores the change, so the mute is
            // awaited on the server.
            compose.waitUntil(5_000) { myGroup(anna, team)?.get("mutedAt")?.isJsonNull == false }
            // pinnedAt must be non-null on the server, which proves the pin was stored as well as
            // shown.
            assertTrue(!myGroup(anna, team)!!.get("pinnedAt").isJsonNull)
        }
    }

    @Test
    fun deleteADmAndLeaveAGroup() {
        val dm = server.contact(from = anna, to = bob)
        val bobs = group(bob, "Bob's")
        server.post("/api/groups/$bobs/invite", mapOf("username" to "anna"), bob)
        // Bob invites anna by username, and anna accepts the first incoming invite, so she joins
        // as a plain member.
        server.post("/api/groups/invites/${incomingInvite(anna)}/accept", token = anna)
        launch {
            rowMenu("chat_row_$dm", "chat_menu_delete")
            compose.onNodeWithTag("chat_remove_confirm").performClick()
            rowMenu("chat_row_$bobs", "chat_menu_delete")
            compose.onNodeWithTag("chat_remove_confirm").performClick()
            // Both rows use the same delete item; the wait passes once anna has no groups left.
            compose.waitUntil(5_000) { groups(anna).isEmpty() }
            // Leaving keeps Bob's group for Bob; deleting the DM removes it for both.
            assertEquals(listOf(bobs), groups(bob).map { it.id() })
        }
    }

    @Test
    fun anOwnerHandsTheGroupOverAndLeaves() {
        val team = group(anna, "Team")
        server.post("/api/groups/$team/join", token = bob)
        launch {
            rowMenu("chat_row_$team", "chat_menu_delete")
            // The promote choice hands ownership to the remaining member before leaving, instead
            // of a plain confirm.
            compose.onNodeWithTag("chat_remove_promote").performClick()
            // The calls answer on the main looper: idle it while waiting.
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); groups(anna).isEmpty() }
            // The group lives on with Bob as its owner.
            assertEquals("owner", myGroup(bob, team)!!.get("role").asString)
        }
    }

    @Test
    fun acceptACodeRequestAndAGroupInvite() {
        // Anna issues a handshake code; bob files a phone request with it, which anna then sees
        // under the CODE requests.
        val code = server.post("/api/auth/handshake-code", token = anna).get("code").asString
        server.post("/api/phone-requests", mapOf("handshakeCode" to code, "message" to "It's Bob"), bob)
        val bobs = group(bob, "Bob's")
        server.post("/api/groups/$bobs/invite", mapOf("username" to "anna"), bob)
        launch {
            compose.onNodeWithTag("chats_requests_CODE").performClick()
            // phoneRequestId is evaluated on each call, and the request id is read from anna's
            // list only after the launch.
            awaitTag("phone_request_accept_${phoneRequestId(code)}")
            compose.onNodeWithTag("phone_request_accept_${phoneRequestId(code)}").performClick()
            // Accepting a code request creates a DM, so the wait passes once any of anna's groups
            // has isDm true.
            compose.waitUntil(5_000) { groups(anna).any { it.get("isDm").asBoolean } }
            compose.onNodeWithTag("requests_back").performClick()
            compose.onNodeWithTag("chats_requests_GROUP").performClick()
            // The invite id is read after the CODE request is handled; it is the first incoming
            // group invite for anna.
            val invite = incomingInvite(anna)
            awaitTag("group_request_accept_$invite")
            compose.onNodeWithTag("group_request_accept_$invite").performClick()
            compose.onNodeWithTag("requests_back").performClick()
            awaitTag("chat_row_$bobs")
        }
    }

    @Test
    fun trustANicknameRequestThenAddItToMain() {
        // Bob opens a DM with anna by username; from anna's side it arrives as a nickname request,
        // not a trusted chat.
        val dm = server.post("/api/chats/dm", mapOf("peerUsername" to "anna"), bob).get("chatId").asInt
        // Answers come a second late, so "add to main" is tapped while the trust's list reload is under way.
        val requests = server.pointAppAtSlowRelay(context, 1_000)
        launch {
            compose.onNodeWithTag("chats_requests_NICKNAME").performClick()
            awaitTag("nickname_request_$dm")
            compose.onNodeWithTag("nickname_request_$dm").performClick()
            // The size snapshot ensures that only requests made after the trust tap count toward
            // the wait.
            val beforeTrust = requests.size
            compose.onNodeWithTag("chat_trust").performClick()
            compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); requests.drop(beforeTrust).any { it.startsWith("GET /api/groups/my?scope=all") } }
            compose.onNodeWithTag("chat_screen_back").performClick()
            awaitTag("nickname_request_promote_$dm")
            compose.onNodeWithTag("nickname_request_promote_$dm").performClick()
            compose.onNodeWithTag("requests_back").performClick()
            awaitTag("chat_row_$dm")
            // The DM must end up TRUSTED on the server, so promoting it to main must not undo the
            // trust.
            assertEquals("TRUSTED", myGroup(anna, dm)!!.get("dmTrustState").asString)
        }
    }

    @Test
    fun newChatSearchOpensTheDm() = launch {
        createMenu("ContactSearch")
        // The partial query bo must still surface bob as a search result.
        compose.onNodeWithTag("contact_search_query").performTextReplacement("bo")
        val bobId = server.get("/api/auth/me", bob).getAsJsonObject("user").get("id").asInt
        awaitTag("contact_search_$bobId")
        compose.onNodeWithTag("contact_search_$bobId").performClick()
        // Anna starts with no groups, so exactly one group means the DM was created, and single()
        // reads its id.
        compose.waitUntil(5_000) { groups(anna).size == 1 }
        val dm = groups(anna).single().id()
        awaitTag("chat_screen_$dm")
    }

    @Test
    fun composerFindsAChatByNameAndAUserOnTheServer() {
        val bobcats = group(anna, "Bobcats")
        val bobId = server.get("/api/auth/me", bob).getAsJsonObject("user").get("id").asInt
        launch {
            composerSearch("bob")
            // Remote users are tagged with composer_remote_u and a user id; local chats use
            // composer_chat and a group id.
            awaitTag("composer_remote_u$bobId")
            compose.onNodeWithTag("composer_chat_$bobcats").performClick()
            awaitTag("chat_screen_$bobcats")
            compose.onNodeWithTag("chat_screen_back").performClick()
            composerSearch("bob")
            awaitTag("composer_remote_u$bobId")
            compose.onNodeWithTag("composer_remote_u$bobId").performClick()
            // The tap creates a DM with bob, so anna then has two groups, and the one that isn't
            // Bobcats is the DM.
            compose.waitUntil(5_000) { groups(anna).size == 2 }
            awaitTag("chat_screen_${groups(anna).first { it.id() != bobcats }.id()}")
        }
    }

    @Test
    fun composerMatchesAChatByAKeyOtherThanItsTitle() {
        // The group is titled Team but has the username squad, so only a match on the username can
        // surface it.
        val team = server.post("/api/groups/create", mapOf("name" to "Team", "username" to "squad"), anna).id()
        val other = group(anna, "Other")
        launch {
            awaitTag("chat_row_$other")
            composerSearch("squad")
            awaitTag("composer_chat_$team")
            // Other matches neither key and must disappear from the composer results.
            compose.waitUntil(5_000) { compose.onAllNodesWithTag("composer_chat_$other").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun addAContactByCode() = launch {
        // Bob's handshake code is typed by anna; bob should then see one phone request from her.
        val code = server.post("/api/auth/handshake-code", token = bob).get("code").asString
        createMenu("ContactToken")
        compose.onNodeWithTag("contact_token_input").performTextReplacement(code)
        compose.onNodeWithTag("create_flow_submit").performClick()
        compose.waitUntil(5_000) { server.get("/api/phone-requests", bob).getAsJsonArray("requests").size() == 1 }
        // senderCode carries the sender's username, which account() set to anna.
        assertEquals("anna", server.get("/api/phone-requests", bob).getAsJsonArray("requests")[0].asJsonObject.get("senderCode").asString)
    }

    @Test
    fun createAGroupAndAChannel() = launch {
        createMenu("CreateGroup")
        compose.onNodeWithTag("new_group_name").performTextReplacement("Team")
        compose.onNodeWithTag("create_flow_submit").performClick()
        compose.waitUntil(5_000) { groups(anna).size == 1 }
        awaitTag("chat_screen_${groups(anna).single().id()}")
        compose.onNodeWithTag("chat_screen_back").performClick()
        createMenu("CreateChannel")
        compose.onNodeWithTag("new_channel_name").performTextReplacement("News")
        compose.onNodeWithTag("create_flow_submit").performClick()
        // Anna ends with both groups, so the wait looks for any group of type channel.
        compose.waitUntil(5_000) { groups(anna).any { it.get("type").asString == "channel" } }
    }

    @Test
    fun joinAGroupByUsernameAndByInviteToken() {
        val club = server.post("/api/groups/create", mapOf("name" to "Club", "username" to "club"), bob).id()
        val quiet = group(bob, "Quiet")
        // The invite call without a body returns a token for the group Quiet, which needs no
        // username.
        val token = server.post("/api/groups/$quiet/invite", token = bob).get("inviteToken").asString
        launch {
            createMenu("JoinGroupUsername")
            // The username is entered with a leading @, so the join form must accept that prefix.
            compose.onNodeWithTag("join_group_username").performTextReplacement("@club")
            compose.onNodeWithTag("create_flow_submit").performClick()
            awaitTag("group_join_preview_join")
            compose.onNodeWithTag("group_join_preview_join").performClick()
            awaitTag("chat_screen_$club")
            compose.onNodeWithTag("chat_screen_back").performClick()
            createMenu("JoinGroupToken")
            // The token is given inside a full join URL, so the form must extract it.
            compose.onNodeWithTag("join_group_token").performTextReplacement("https://melrarix.example/join/$token")
            compose.onNodeWithTag("create_flow_submit").performClick()
            awaitTag("group_join_preview_join")
            compose.onNodeWithTag("group_join_preview_join").performClick()
            awaitTag("chat_screen_$quiet")
            // Set comparison ignores the order in which the server lists anna's groups.
            assertEquals(setOf(club, quiet), groups(anna).map { it.id() }.toSet())
        }
    }

    @Test
    fun anOwnMessageFromAnotherDeviceLeavesNoUnreadBadge() {
        val team = group(anna, "Team")
        val dm = server.contact(from = anna, to = bob)
        launch {
            awaitTag("chat_row_$team")
            // Bob's DM message is awaited first, showing that live updates reach the list before
            // anna's own message is sent.
            server.post("/api/groups/$dm/messages", mapOf("content" to "socket up"), bob)
            awaitRow(dm, "socket up")
            // Posting with anna's token from the server acts as anna's other device; the team row
            // must update without an unread badge.
            server.post("/api/groups/$team/messages", mapOf("content" to "from my laptop"), anna)
            awaitRow(team, "from my laptop")
            compose.onNodeWithTag("chat_row_${team}_unread", useUnmergedTree = true).assertDoesNotExist()
        }
    }

    @Test
    fun createAndRevokeAContactInviteLink() = launch {
        createMenu("ContactMenu")
        // Create waits for the links' first load.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("contact_invite_create") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("contact_invite_create").performClick()
        compose.waitUntil(5_000) { contactInvites(anna).size() == 1 }
        // The link id comes from the server and builds the revoke and row tags.
        val id = contactInvites(anna)[0].asJsonObject.get("id").asInt
        awaitTag("contact_invite_revoke_$id")
        compose.onNodeWithTag("contact_invite_revoke_$id").performClick()
        // The server must mark the link revoked, and the row for it must then leave the list.
        compose.waitUntil(5_000) { !contactInvites(anna)[0].asJsonObject.get("revokedAt").isJsonNull }
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("contact_invite_$id").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun publicChannelLinkOpensTheJoinPreview() {
        val news = server.post("/api/groups/create", mapOf("name" to "News", "username" to "news", "type" to "channel"), bob).id()
        // The link is set as the intent data, so the app opens the join preview for the channel's
        // username.
        launch("https://melrarix.app/c/news") {
            awaitTag("group_join_preview_join")
            compose.onNodeWithTag("group_join_preview_join").performClick()
            awaitTag("chat_screen_$news")
        }
    }

    /** Starts MainActivity signed in as Anna, opened with [link] when given (as a tapped link would). */
    private fun launch(link: String? = null, body: () -> Unit) {
        // Each launch writes anna's token, so the app starts signed in; commit stores it before
        // the activity reads it.
        context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
            .putString("auth_token", anna).commit()
        // Intent data is set only when a link is given; otherwise this is a plain launch.
        val intent = Intent(context, MainActivity::class.java).apply { link?.let { data = Uri.parse(it) } }
        // The helper returns only after the chats tab shows, so every body starts from the loaded
        // list.
        ActivityScenario.launch<MainActivity>(intent).use {
            awaitTag("chats_tab")
            body()
        }
    }

    /**
     * Accounts default to other-device, so only the one given DEVICE shares the app's device id.
     */
    private fun account(username: String, name: String, device: String = "other-device"): String =
        server.createAccount("$username@example.com", "secret-1", deviceId = device).also {
            server.put("/api/auth/profile", mapOf("name" to name, "username" to username), it)
        }

    private fun group(token: String, name: String): Int = server.post("/api/groups/create", mapOf("name" to name), token).id()

    /**
     * The helper reads the id of the first phone request in anna's list, so it expects one pending
     * request.
     */
    private fun phoneRequestId(@Suppress("UNUSED_PARAMETER") code: String): Int =
        server.get("/api/phone-requests", anna).getAsJsonArray("requests")[0].asJsonObject.get("id").asInt

    /**
     * [0] throws if the token has no incoming invite.
     */
    private fun incomingInvite(token: String): Int =
        server.get("/api/groups/invites/incoming", token).getAsJsonArray("requests")[0].asJsonObject.get("id").asInt

    private fun contactInvites(token: String) = server.get("/api/contact-invites", token).getAsJsonArray("links")

    private fun groups(token: String): List<JsonObject> =
        server.get("/api/groups/my", token).getAsJsonArray("groups").map { it.asJsonObject }

    private fun myGroup(token: String, id: Int): JsonObject? = groups(token).firstOrNull { it.id() == id }

    /**
     * Create responses wrap the group under group while list entries are flat, so the elvis falls
     * back to the object itself.
     */
    private fun JsonObject.id(): Int = (getAsJsonObject("group") ?: this).get("id").asInt

    /**
     * A long press opens the row's menu; the item is awaited before the click because the menu
     * composes asynchronously.
     */
    private fun rowMenu(row: String, item: String) {
        awaitTag(row)
        compose.onNodeWithTag(row).performTouchInput { longClick() }
        awaitTag(item)
        compose.onNodeWithTag(item).performClick()
    }

    /**
     * The create entry may lie below the visible composer list, so it is scrolled into view before
     * the click.
     */
    private fun createMenu(route: String) {
        compose.onNodeWithTag("chats_create").performClick()
        compose.onNodeWithTag("composer_list").performScrollToNode(hasTestTag("create_menu_$route"))
        compose.onNodeWithTag("create_menu_$route").performClick()
    }

    /** Opens the "+" composer and types [query] into its search. */
    private fun composerSearch(query: String) {
        compose.onNodeWithTag("chats_create").performClick()
        awaitTag("composer_query")
        compose.onNodeWithTag("composer_query").performTextReplacement(query)
    }

    /**
     * hasText checks the row's merged node, so the preview must be part of the row's text.
     */
    private fun awaitRow(chat: Int, text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("chat_row_$chat") and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The result is in pixels from the root's top edge; callers compare these values only to tell
     * which row is higher.
     */
    private fun top(tag: String): Float = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot.top

    /**
     * Tags are searched in the unmerged tree so child nodes such as unread or pinned markers are
     * found; the wait fails after 15 s.
     */
    private fun awaitTag(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
    }
}
