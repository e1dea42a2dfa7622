/*
 * Robolectric UI tests that launch MainActivity against StandInServer, drive the chat screen, chat
 * info, admin screens and public profiles through Compose test tags, and then confirm each outcome
 * by querying the server with a user's token. The rule chain starts the server first. Next,
 * appSetup signs the app in as anna, creates bob and caches both numeric ids. Only then does the
 * empty compose rule attach to whatever activity launch() starts. Each test seeds its server state
 * before launching, so the first chat list load already holds it. The helpers poll the semantics
 * tree or the server because every load and update arrives asynchronously.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melrarix.app.MainActivity
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.whisper.AnonRoomAuthToken
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.whisper.RemoteWhisperBootstrapManager
import com.melrarix.app.testing.StandInServer
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.SecureRandom
import java.util.Base64

/**
 * Chat info and profiles reached from a chat, from MainActivity against the stand-in server: Anna
 * is signed in on the app; Bob and Carol act through the server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatInfoFlowTest {
    /**
     * JUnit makes a new test instance per method, so every test gets its own server, which
     * RuleChain starts and stops around it.
     */
    private val server = StandInServer()
    /**
     * A getter rather than a stored value, so the context is fetched only when used, after
     * Robolectric has set up the application for the running test.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Tokens returned by the server and passed as the token argument of every call; they are
     * assigned in appSetup.before, and reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var anna: String
    private lateinit var bob: String
    /**
     * These stay 0 until appSetup fills them; tests build tags such as group_admin_member_$bobId
     * and server paths from them.
     */
    private var annaId = 0
    private var bobId = 0
    /**
     * Runs before each test, after the server is up, and seeds the two accounts every test relies
     * on.
     */
    private val appSetup = object : ExternalResource() {
        override fun before() {
            // Signs the app itself in under DEVICE; the returned token is anna's and is also used
            // for direct server calls.
            anna = server.signInApp(context, "anna@example.com", DEVICE)
            bob = account("bob", "Bob")
            // The id sits under the user object of /api/auth/me and is read with each account's
            // own token.
            annaId = server.get("/api/auth/me", anna).getAsJsonObject("user").get("id").asInt
            bobId = server.get("/api/auth/me", bob).getAsJsonObject("user").get("id").asInt
        }
    }
    /**
     * The empty rule launches nothing; tests start MainActivity through ActivityScenario and the
     * rule queries that activity's composition.
     */
    private val compose = createEmptyComposeRule()

    /**
     * Order matters: the server wraps everything so it outlives the activity, appSetup needs the
     * running server, and compose is innermost.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun chatInfoMutesThenLeavesTheGroup() {
        val club = group(bob, "Club")
        server.post("/api/groups/$club/join", token = anna)
        launch {
            openChat(club)
            compose.onNodeWithTag("chat_title").performClick()
            awaitTag("chat_info_$club")
            compose.onNodeWithTag("chat_info_mute").performClick()
            // Waits on the server rather than the UI; a missing group gives null, and null ==
            // false is false, so the loop continues until mutedAt is a non-null JSON value.
            compose.waitUntil(15_000) { myGroup(club)?.get("mutedAt")?.isJsonNull == false }
            compose.onNodeWithTag("chat_info_leave").performClick()
            awaitTag("chats_tab")
            // Membership is read with bob's token, since bob stays in the group he owns.
            compose.waitUntil(15_000) { members(club, bob).none { it == annaId } }
            // The wait ends once the row for the left group has left the list.
            compose.waitUntil(15_000) { compose.onAllNodesWithTag("chat_row_$club").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aDmsChatInfoBlocksThePeer() {
        // contact creates a direct chat between the two accounts and returns its id, which tags
        // the row and screen.
        val dm = server.contact(from = anna, to = bob)
        launch {
            openChat(dm)
            compose.onNodeWithTag("chat_title").performClick()
            awaitTag("chat_info_block")
            compose.onNodeWithTag("chat_info_block").performClick()
            // The server's block endpoint for bob, read as anna, confirms that the tap reached the
            // server before the label is checked.
            compose.waitUntil(15_000) { server.get("/api/users/$bobId/block", anna).get("blocked").asBoolean }
            // Matches only the block switch once it shows the unblock label, in whichever language
            // ChatsL10n.choose picks.
            val unblock = hasTestTag("chat_info_block") and hasText(ChatsL10n.choose("Разблокировать", "Unblock"))
            compose.waitUntil(30_000) { compose.onAllNodes(unblock).fetchSemanticsNodes().isNotEmpty() }
            // A DM is deleted from the list rather than left.
            assertTrue(compose.onAllNodesWithTag("chat_info_leave").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aGroupOwnerSwitchesOnCopyProtectionFromChatInfo() {
        val club = group(anna, "Club")
        // This test takes the scenario so that it can reach the activity's window below.
        launch { scenario ->
            openChat(club)
            compose.onNodeWithTag("chat_title").performClick()
            awaitTag("chat_info_protection")
            compose.onNodeWithTag("chat_info_protection").performClick()
            compose.waitUntil(15_000) { myGroup(club)?.get("contentProtectionEnabled")?.asBoolean == true }
            // The group update reaches the info, whose switch now offers to lift the protection.
            val lift = hasTestTag("chat_info_protection") and hasText(ChatsL10n.choose("Снять защиту", "Allow copying"))
            compose.waitUntil(30_000) { compose.onAllNodes(lift).fetchSemanticsNodes().isNotEmpty() }
            // ... and the open chat under it, whose window is now secure without being reopened.
            lateinit var window: Window
            scenario.onActivity { window = it.window }
            // Idling the main looper inside the loop lets posted window updates run; infix and
            // binds tighter than !=, so the flags are masked with FLAG_SECURE before the
            // comparison.
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        }
    }

    @Test
    fun swipeRightClosesTheOpenChat() {
        val club = group(bob, "Club")
        server.post("/api/groups/$club/join", token = anna)
        launch {
            openChat(club)
            // A right swipe across the open chat's node acts as the close gesture, and the list
            // tab must return.
            compose.onNodeWithTag("chat_screen_$club").performTouchInput { swipeRight() }
            awaitTag("chats_tab")
            assertTrue(compose.onAllNodesWithTag("chat_screen_$club").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun memberProfileFollowedThenMessaged() {
        val club = group(anna, "Club")
        // Here anna owns the group and bob joins, so anna sees the chat_admin entry and bob
        // appears in the member list.
        server.post("/api/groups/$club/join", token = bob)
        launch {
            openChat(club)
            compose.onNodeWithTag("chat_admin").performClick()
            awaitTag("group_admin_list")
            // The members entry may sit below the visible part of the admin list, so it is
            // scrolled into view before the click.
            compose.onNodeWithTag("group_admin_list").performScrollToNode(hasTestTag("group_admin_members"))
            compose.onNodeWithTag("group_admin_members").performClick()
            awaitTag("group_admin_member_$bobId")
            compose.onNodeWithTag("group_admin_member_$bobId").performClick()
            awaitTag("public_profile_follow")
            compose.onNodeWithTag("public_profile_follow").performClick()
            // The stats endpoint reports isFollowing from anna's side, so this passes only once
            // the follow is stored.
            compose.waitUntil(15_000) { server.get("/api/users/$bobId/stats", anna).get("isFollowing").asBoolean }
            compose.onNodeWithTag("public_profile_message").performClick()
            // The Message button leads into the new direct chat with Bob.
            compose.waitUntil(15_000) { dmWith(bobId) != null }
            awaitTag("chat_screen_${dmWith(bobId)}")
        }
    }

    @Test
    fun aSendersNameInAGroupOpensTheirProfile() {
        val club = group(bob, "Club")
        server.post("/api/groups/$club/join", token = anna)
        server.post("/api/groups/$club/messages", mapOf("content" to "hello"), bob)
        launch {
            openChat(club)
            // The sender label sits inside a merged message node, so the unmerged tree is
            // searched; the text is the profile name that account() set.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Bob", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Bob", useUnmergedTree = true).performClick()
            awaitTag("public_profile_$bobId")
        }
    }

    @Test
    fun aChannelsGiftsShowInItsInfoAndOpenTheSender() {
        // The "channel" type makes this a channel rather than a group; the id is nested under
        // group in the create response.
        val news = server.post("/api/groups/create", mapOf("name" to "News", "type" to "channel"), bob).getAsJsonObject("group").get("id").asInt
        server.post("/api/groups/$news/join", token = anna)
        val carol = account("carol", "Carol")
        // The dev endpoint credits carol with 20 before she sends a gift of 5 to the channel.
        server.post("/__dev/credit", mapOf("email" to "carol@example.com", "amount" to 20))
        val gift = server.post("/api/groups/$news/gifts", mapOf("amount" to 5), carol).get("giftId").asInt
        // Carol's id is needed only to expect her profile tag after tapping the gift.
        val carolId = server.get("/api/auth/me", carol).getAsJsonObject("user").get("id").asInt
        launch {
            openChat(news)
            compose.onNodeWithTag("chat_title").performClick()
            awaitTag("chat_info_section_Gifts")
            compose.onNodeWithTag("chat_info_section_Gifts").performClick()
            awaitTag("channel_gift_$gift")
            // The gift shows its amount after a heart sign, so 5 renders as this exact text.
            compose.onNodeWithText("❤ 5").assertExists()
            compose.onNodeWithTag("channel_gift_$gift").performClick()
            awaitTag("public_profile_$carolId")
        }
    }

    @Test
    fun aDmIsUpgradedToWhisperFromTheChat() {
        val dm = server.contact(from = anna, to = bob)
        // Answers come a second late, so Whisper is tapped while a list reload is under way.
        val requests = server.pointAppAtSlowRelay(context, 1_000)
        launch {
            openChat(dm)
            // The socket's connect asks for a list reload after the chat opens; the tap comes as it reaches the server.
            val opened = requests.size
            compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); requests.drop(opened).any { it.startsWith("GET /api/groups/my?scope=all") } }
            compose.onNodeWithTag("chat_whisper").performClick()
            // The "request sent" notice outlives the list refresh that follows the invite.
            compose.waitUntil(30_000) {
                compose.onAllNodes(hasTestTag("chat_notice") and hasText("Whisper", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            // The invite goes to Bob as a whisper signal in the DM (plain: Bob has published no key).
            val invite = server.get("/api/groups/$dm/messages?limit=10", bob).getAsJsonArray("messages").map { it.asJsonObject }
                .single { it.getAsJsonObject("sender").get("id").asInt == annaId }.get("content").asString
            assertTrue(RemoteWhisperBootstrapManager.isSignalContent(invite))
            // The invite body is the KSW1: prefix followed by URL-safe Base64 of a JSON object;
            // the room id is read from its rid field.
            val rid = JsonParser.parseString(String(Base64.getUrlDecoder().decode(invite.removePrefix("KSW1:")))).asJsonObject.get("rid").asString
            // Bob accepts with his own key; the room shows in Anna's list while the app runs.
            val bobKey = Base64.getEncoder().encodeToString(X25519PrivateKeyParameters(SecureRandom()).generatePublicKey().encoded)
            // The accept is built in the same envelope as the invite: the prefix, then unpadded
            // URL-safe Base64 of a JSON object with type a, the room id and bob's key.
            val accept = "KSW1:" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString("""{"v":1,"t":"a","rid":"$rid","pk":"$bobKey"}""".toByteArray())
            server.post("/api/groups/$dm/messages", mapOf("content" to accept), bob)
            // The app's own preview text for the accept is what the chat and the row must show; !!
            // fails the test if no preview exists.
            val words = RemoteWhisperBootstrapManager.previewTextForContent(accept)!!
            compose.waitUntil(30_000) { compose.onAllNodesWithText(words).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("chat_screen_back").performClick()
            awaitTag("whisper_row_$rid")
            // The row's text may sit on the merged row node or on one of its children, so either
            // match is accepted.
            compose.onNodeWithTag("chat_row_$dm").assert(hasText(words, substring = true) or hasAnyDescendant(hasText(words)))
            // No node in the unmerged tree may show the raw signal prefix; signals must appear
            // only as previews.
            assertTrue(compose.onAllNodesWithText("KSW1", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aChannelRenamedInItsAdminIsFreshInTheOpenChatAndTheList() {
        val news = server.post("/api/groups/create", mapOf("name" to "News", "type" to "channel"), anna).getAsJsonObject("group").get("id").asInt
        launch {
            openChat(news)
            compose.onNodeWithTag("chat_admin").performClick()
            awaitTag("channel_admin_name")
            compose.onNodeWithTag("channel_admin_name").performTextReplacement("Daily")
            compose.onNodeWithTag("channel_admin_save").performClick()
            // The rename is confirmed on the server before the title is checked, so a stale title
            // fails the assertion rather than racing the save.
            compose.waitUntil(15_000) { myGroup(news)?.get("name")?.asString == "Daily" }
            compose.onNodeWithTag("channel_admin_back").performClick()
            awaitTag("chat_title")
            compose.onNodeWithTag("chat_title").assertTextEquals("Daily")
            compose.onNodeWithTag("chat_screen_back").performClick()
            awaitTag("chat_row_$news")
            compose.onNodeWithTag("chat_row_$news").assert(hasText("Daily", substring = true) or hasAnyDescendant(hasText("Daily")))
        }
    }

    @Test
    fun aWhisperRowInTheChatListOpensItsRoom() {
        // The room is built locally with an auth token derived from its id and secret; no server
        // call creates it.
        val room = WhisperRoomSummary(id = "room-1", secret = "s3cret", authToken = AnonRoomAuthToken.derive("room-1", "s3cret"), mySenderTag = "anna-tag")
        launch {
            awaitTag("chats_tab")
            // The room is saved only after the list is shown, so its row must appear from the
            // store update while the app runs, not from startup.
            AppContainer.from(context).whisperRoomStore.saveOrUpdate(room)
            awaitTag("whisper_row_room-1")
            compose.onNodeWithTag("whisper_row_room-1").performClick()
            awaitTag("anon_conversation_room-1")
            compose.onNodeWithTag("chat_back").performClick()
            awaitTag("chats_tab")
        }
    }

    @Test
    fun aDeepLinkedContactInviteCodeIsDroppedByItsDashing() {
        // A one-time contact invite is created by bob; its code is the value the deep link
        // carries.
        val code = server.post("/api/contact-invites", mapOf("type" to "ONE_TIME"), bob).getAsJsonObject("link").get("code").asString
        val intent = Intent(context, MainActivity::class.java).setData(Uri.parse("melrarix://contact-invite?code=$code"))
        // This test launches directly instead of through launch(), because it needs the deep link
        // intent.
        ActivityScenario.launch<MainActivity>(intent).use {
            awaitTag("chats_tab")
            // The blank regex literals in normalize() put dashes around every character, once when the
            // link is read and again when the store takes it (README): the code outgrows 64 characters,
            // the store drops it and no invite preview opens.
            compose.waitForIdle()
            assertTrue(AppContainer.from(context).contactInviteDeepLinkStore.pendingCode.value == null)
            assertTrue(compose.onAllNodesWithTag("contact_invite_redeem").fetchSemanticsNodes().isEmpty())
            assertTrue(dmWith(bobId) == null)
        }
    }

    /**
     * use closes the scenario after the body, even when an assertion throws, so no activity leaks
     * into the next test.
     */
    private fun launch(body: (ActivityScenario<MainActivity>) -> Unit) {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { body(it) }
    }

    /**
     * The helper waits for the row, opens it, and returns only once the chat screen for the same
     * id is composed.
     */
    private fun openChat(id: Int) {
        awaitTag("chat_row_$id")
        compose.onNodeWithTag("chat_row_$id").performClick()
        awaitTag("chat_screen_$id")
    }

    /**
     * The helper creates the account, then sets its display name and username with the new token,
     * and returns that token.
     */
    private fun account(username: String, name: String): String =
        server.createAccount("$username@example.com", "secret-1").also {
            server.put("/api/auth/profile", mapOf("name" to name, "username" to username), it)
        }

    private fun group(owner: String, name: String): Int =
        server.post("/api/groups/create", mapOf("name" to name), owner).getAsJsonObject("group").get("id").asInt

    /**
     * The helper always reads anna's groups, which is the view the app has.
     */
    private fun myGroups(): List<JsonObject> = server.get("/api/groups/my", anna).getAsJsonArray("groups").map { it.asJsonObject }

    private fun myGroup(id: Int): JsonObject? = myGroups().firstOrNull { it.get("id").asInt == id }

    /**
     * Safe calls skip groups that lack isDm or a peer; the result is the id of the first DM whose
     * peer has userId, or null.
     */
    private fun dmWith(userId: Int): Int? =
        myGroups().firstOrNull { it.get("isDm")?.asBoolean == true && it.getAsJsonObject("peer")?.get("id")?.asInt == userId }?.get("id")?.asInt

    /**
     * The helper returns the member ids of a group as seen by the given token.
     */
    private fun members(id: Int, token: String): List<Int> =
        server.get("/api/groups/$id/members", token).getAsJsonArray("members").map { it.asJsonObject.get("id").asInt }

    /**
     * The unmerged tree is searched so that tags on children of merged nodes are found; after 15 s
     * waitUntil throws and fails the test.
     */
    private fun awaitTag(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        /**
         * The same device id is used when signing the app in, and this value ties the app session
         * to that device.
         */
        const val DEVICE = "robolectric-device"
    }
}
