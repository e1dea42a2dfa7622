/*
 * Drives the group and channel admin screens of MainActivity through Compose semantics tags and
 * texts, and checks the results by calling StandInServer directly with Anna's or Bob's token. The
 * RuleChain starts the server first, then appSetup points the app at it and creates both accounts,
 * and the compose rule runs innermost. Each test seeds chats and memberships over the server,
 * opens the admin screen with openAdmin, and drives it with tap. It then waits on a notice or tag
 * with awaitText or awaitTag and reads the server state back through myGroup, member or plain
 * GETs. Server calls return their answer directly, so only UI state needs polling.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Group and channel administration from MainActivity against the stand-in server: Anna owns the chat
 * and is signed in on the app; Bob joins through the server. Admin opens from the open chat's Manage entry.
 * The app speaks Russian (ChatsL10n.appLocale), so the texts awaited are the Russian ones.
 */
@RunWith(RobolectricTestRunner::class)
class GroupAdminFlowTest {
    /**
     * Also a rule (the outer one in rules), so it is running before appSetup.before() creates
     * accounts and is torn down last.
     */
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Auth tokens returned by account, passed as the token of server calls and, for Anna, written
     * into the app's session.
     */
    private lateinit var anna: String
    private lateinit var bob: String
    /**
     * Reassigned by openAdmin and by direct launches, so after() closes only the scenario launched
     * last; earlier ones are closed inside the tests.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val appSetup = object : ExternalResource() {
        override fun before() {
            server.pointAppAt(context)
            // commit() writes synchronously, so the device id is stored before any activity reads
            // the session.
            context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
                .putString("device_id", "robolectric-device").commit()
            // Anna's account is created with the same device id the app's session was just given;
            // Bob gets the default other-device.
            anna = account("anna", "Anna", "robolectric-device")
            bob = account("bob", "Bob")
        }

        override fun after() {
            // Checked so that after() does not throw when a test fails before anything was
            // launched.
            if (::scenario.isInitialized) scenario.close()
        }
    }
    /**
     * The empty rule launches no activity; tests start MainActivity themselves through
     * ActivityScenario.
     */
    private val compose = createEmptyComposeRule()

    /**
     * Teardown runs in reverse: compose, then appSetup closing the scenario, then the server.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun groupSettingsSaveAndMemberPromotedToAdmin() {
        val id = chat("Team", "group")
        // Bob joins over the server before the screen opens, so he is already in the member list
        // it loads.
        server.post("/api/groups/$id/join", token = bob)
        // Bob's numeric id builds the per-member tags such as group_admin_action_<id>.
        val bobId = server.get("/api/auth/me", bob).getAsJsonObject("user").get("id").asInt
        openAdmin(id, "group_admin")
        compose.onNodeWithTag("group_admin_name").performTextReplacement("Core team")
        tap("group_admin_save")
        // Waiting for the saved notice keeps the save request from overlapping the switch to the
        // Members route.
        awaitText("Настройки группы сохранены.")
        tap("group_admin_members")
        awaitTag("group_admin_action_$bobId") // the member list loads after the route opens
        tap("group_admin_action_$bobId")
        // Polls the server, since the promotion request completes after the tap returns.
        compose.waitUntil(5_000) { member(id, bobId).get("role").asString == "admin" }
        assertEquals("Core team", myGroup(id).get("name").asString)
    }

    @Test
    fun channelSettingsSaveAndGoPrivate() {
        val id = chat("News", "channel")
        openAdmin(id, "channel_admin")
        compose.onNodeWithTag("channel_admin_description").performTextReplacement("Daily news")
        tap("channel_admin_save")
        awaitText("Настройки канала сохранены.")
        tap("channel_admin_public")
        awaitText("Настройки типа канала сохранены.")
        assertEquals("Daily news", myGroup(id).get("description").asString)
        assertEquals("PRIVATE", myGroup(id).get("visibility").asString)
    }

    @Test
    fun inviteLinkCreatedJoinsThenRevokedStopsJoining() {
        val id = chat("Team", "group")
        openAdmin(id, "group_admin")
        tap("group_admin_invites")
        awaitText("Новая ссылка-приглашение")
        compose.onNodeWithText("Новая ссылка-приглашение").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        // The zero-count card shows that the link exists on the server before its code is read.
        awaitText("0 переходов")
        // links[0] is the only link, because the group was just created.
        val code = server.get("/api/groups/$id/invite-links", anna).getAsJsonArray("links")[0].asJsonObject.get("code").asString
        server.post("/api/groups/invites/$code/join", token = bob)
        // Opened again, the card counts Bob's join.
        scenario.close()
        // openAdmin rewrites Anna's token and launches a fresh scenario, which reloads the invite
        // cards.
        openAdmin(id, "group_admin")
        tap("group_admin_invites")
        awaitText("1 переходов")
        compose.onNodeWithText("Отозвать").performClick()
        awaitText("Отозвана")
        // The revoked link no longer opens in the app: joining by it shows the failure.
        scenario.close()
        // Launched directly because Anna's token is still in the session preferences from
        // openAdmin.
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        awaitTag("chats_create")
        compose.onNodeWithTag("chats_create").performClick()
        // Scrolling brings the join-by-token entry into the composed list before it is clicked.
        compose.onNodeWithTag("composer_list").performScrollToNode(hasTestTag("create_menu_JoinGroupToken"))
        compose.onNodeWithTag("create_menu_JoinGroupToken").performClick()
        compose.onNodeWithTag("join_group_token").performTextReplacement(code)
        compose.onNodeWithTag("create_flow_submit").performClick()
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle() // runs the toast the failure posts
            // Compared with the app's own ChatsL10n text, so the check follows the app's locale.
            ShadowToast.getTextOfLatestToast() == ChatsL10n.groupByTokenFailed()
        }
    }

    @Test
    fun aTakenLinkCodeShowsItsNotice() {
        val id = chat("Team", "group")
        // Anna takes the code team-door over the server first, so the app's attempt to reuse it is
        // refused.
        server.post("/api/groups/$id/invite-links", mapOf("code" to "team-door"), anna)
        openAdmin(id, "group_admin")
        tap("group_admin_invites")
        awaitText("Новая ссылка-приглашение")
        compose.onNodeWithText("Новая ссылка-приглашение").performClick()
        // The code field is found as the editable node carrying the label text, because no tag is
        // used here.
        compose.onNode(hasSetTextAction() and hasText("Код")).performTextReplacement("team-door")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle() // runs the toast the refusal posts
            ShadowToast.getTextOfLatestToast() == "This code is taken"
        }
        // Still one link: the refused save created nothing.
        assertEquals(1, server.get("/api/groups/$id/invite-links", anna).getAsJsonArray("links").size())
    }

    /** Bob's join to a private group waits as a request until Anna approves it in the app. */
    @Test
    fun joinRequestToAPrivateGroupApproved() {
        val id = chat("Team", "group", visibility = "PRIVATE")
        // A join to a PRIVATE group answers pending, so Bob is not yet a member.
        assertEquals("pending", server.post("/api/groups/$id/join", token = bob).get("state").asString)
        val bobId = userId(bob)
        openAdmin(id, "group_admin")
        tap("group_admin_requests")
        awaitTag("group_admin_action_$bobId")
        tap("group_admin_action_$bobId")
        // member() throws until Bob appears, so runCatching turns it into a polling condition.
        compose.waitUntil(5_000) { runCatching { member(id, bobId) }.isSuccess }
        assertEquals("member", member(id, bobId).get("role").asString)
    }

    /** With "All" on, Bob's approved request leaves one row for him (the lists reload one after the other). */
    @Test
    fun approvedJoinRequestShowsOnceUnderAll() {
        // Private, so Bob's join waits as a request on the subscribers route.
        val id = chat("News", "channel", visibility = "PRIVATE")
        server.post("/api/groups/$id/join", token = bob)
        val bobId = userId(bob)
        openAdmin(id, "channel_admin")
        tap("channel_admin_subscribers")
        awaitTag("channel_admin_action_$bobId")
        tap("channel_admin_action_$bobId")
        // The action tag disappearing means the approval landed and the lists have reloaded.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("channel_admin_action_$bobId").fetchSemanticsNodes().isEmpty() }
        // Exactly one member row for Bob, not one from each reloaded list.
        assertEquals(1, compose.onAllNodesWithTag("channel_admin_member_$bobId").fetchSemanticsNodes().size)
    }

    /** A ban refuses Bob's join until Anna lifts it from the group's blacklist in the app. */
    @Test
    fun banRefusesTheJoinUntilLiftedFromTheBlacklist() {
        val id = chat("Team", "group")
        val bobId = userId(bob)
        server.post("/api/groups/$id/ban", mapOf("userId" to bobId), anna)
        // server.post throws on a refused call; its message carries the status after an arrow, as
        // the next line checks.
        val refused = runCatching { server.post("/api/groups/$id/join", token = bob) }.exceptionOrNull()
        assertTrue(refused?.message.orEmpty().contains("-> 403"))
        openAdmin(id, "group_admin")
        tap("group_admin_blacklist")
        awaitTag("group_admin_action_$bobId")
        tap("group_admin_action_$bobId")
        // Unmerged tree so the action node inside a merged row is still seen until the unban
        // removes it.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("group_admin_action_$bobId", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        // After the unban the same join succeeds immediately.
        assertEquals("joined", server.post("/api/groups/$id/join", token = bob).get("state").asString)
    }

    /** The group's slow mode is picked on the Permissions route and saved to the server. */
    @Test
    fun slowModeSavedFromThePermissionsRoute() {
        val id = chat("Team", "group")
        openAdmin(id, "group_admin")
        tap("group_admin_permissions")
        // The chips answer once the group's permissions have loaded (Off is then selected).
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("group_admin_slow_Off") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        // The S10 chip stands for the 10 seconds asserted below.
        tap("group_admin_slow_S10")
        tap("group_admin_permissions_save")
        awaitText("Разрешения группы сохранены.")
        assertEquals(10, server.get("/api/groups/$id/permissions", anna).get("slowModeSeconds").asInt)
    }

    /** Anna invites Bob by username from the group's admin screen; the invite waits among Bob's requests. */
    @Test
    fun inviteByUsernameReachesTheInvitee() {
        val id = chat("Team", "group")
        openAdmin(id, "group_admin")
        tap("group_admin_invite_username")
        awaitTag("group_admin_invite_input")
        // Typed into the empty field with the leading @, as a user would.
        compose.onNodeWithTag("group_admin_invite_input").performTextInput("@bob")
        compose.onNodeWithTag("group_admin_invite_send").performClick()
        awaitText("Приглашение отправлено.")
        // single() fails unless Bob has exactly one incoming request, and that request must name
        // this group.
        assertEquals(id, server.get("/api/groups/invites/incoming", bob).getAsJsonArray("requests").single().asJsonObject.get("groupId").asInt)
    }

    /** Showing a channel in the profile asks before replacing the one shown there, then the profile shows the new one. */
    @Test
    fun showInProfileReplacesTheShownChannelAfterAsking() {
        val old = chat("Old", "channel")
        // Marks Old as the channel shown on Anna's profile, so showing News must ask first.
        server.put("/api/groups/$old/update", mapOf("showChannelInProfile" to true), anna)
        val id = chat("News", "channel")
        openAdmin(id, "channel_admin")
        tap("channel_admin_show_in_profile")
        awaitText("Сейчас в профиле показан канал «Old».")
        compose.onNodeWithTag("channel_admin_replace_confirm").performClick()
        awaitText("Настройки типа канала сохранены.")
        // Read with Bob's token through Anna's public profile, as another user sees it.
        assertEquals("News", server.get("/api/profile/public/anna", bob).getAsJsonObject("community").get("name").asString)
    }

    /** A channel's discussion group is created with the picked name, then unlinked. */
    @Test
    fun discussionGroupCreatedNamedThenUnlinked() {
        val id = chat("News", "channel")
        openAdmin(id, "channel_admin")
        tap("channel_admin_discussion")
        awaitTag("channel_admin_discussion_name")
        compose.onNodeWithTag("channel_admin_discussion_name").performTextReplacement("News chat")
        tap("channel_admin_discussion_create")
        // The unlink button appears only once the discussion group exists.
        awaitTag("channel_admin_discussion_unlink")
        // The channel record holds the linked group's id, and Anna's own group list contains that
        // group too.
        val discussion = myGroup(id).get("discussionGroupId").asInt
        assertEquals("News chat", myGroup(discussion).get("name").asString)
        tap("channel_admin_discussion_unlink")
        awaitText("Группа обсуждения отвязана.")
        assertTrue(myGroup(id).get("discussionGroupId").isJsonNull)
    }

    /** A paid channel needs a priced option; with one its plans are saved and the channel turns paid. */
    @Test
    fun paidChannelSavedOnlyWithAPricedOption() {
        val id = chat("News", "channel")
        openAdmin(id, "channel_admin")
        tap("channel_admin_paid")
        awaitTag("channel_admin_paid_switch")
        tap("channel_admin_paid_switch")
        tap("channel_admin_paid_save")
        // Saving a paid channel with no plan is refused with this notice.
        awaitText("Добавьте хотя бы один вариант подписки.")
        tap("channel_admin_plan_add")
        // Price of the first plan row, index 0.
        compose.onNodeWithTag("channel_admin_plan_price_0").performTextInput("50")
        tap("channel_admin_paid_save")
        awaitText("Подписка канала сохранена.")
        // Read with Bob's token, so the plans are checked as a non-member sees them.
        val plans = server.get("/api/groups/$id/plans", bob)
        assertTrue(plans.get("isPaid").asBoolean)
        assertEquals(50, plans.getAsJsonArray("plans").single().asJsonObject.get("priceStars").asInt)
    }

    /** A picked picture becomes the group's avatar on the server. */
    @Test
    fun pickedPictureBecomesTheGroupAvatar() {
        val picked = java.io.File(context.cacheDir, "group.jpg")
        // A real 64x48 JPEG is written so that the upload carries decodable image bytes.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picked)
        val id = chat("Team", "group")
        openAdmin(id, "group_admin")
        tap("group_admin_avatar")
        // Lets the tap start the picker intent before the shadow is asked for it.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Takes the started picker request and answers it with RESULT_OK and the file's Uri,
            // as a picker would.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(picked)))
        }
        awaitText("Аватар группы обновлён.")
        // The stored avatar is a URL under the server's /avatars/ path.
        assertTrue(myGroup(id).get("avatar").asString.startsWith(server.baseUrl + "/avatars/"))
    }

    private fun openAdmin(id: Int, screen: String) {
        // Written on every open so the launched app is signed in as Anna.
        context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit().putString("auth_token", anna).commit()
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        awaitTag("chat_row_$id")
        // The chat row and the Manage entry are not in an admin list, so they are awaited instead
        // of scrolled to.
        tap("chat_row_$id", scroll = false)
        tap("chat_admin", scroll = false)
        awaitTag(screen)
    }

    private fun tap(tag: String, scroll: Boolean = true) {
        if (!scroll) awaitTag(tag)
        // The container is derived from the tag: group_admin_save gives group_admin + _admin_list,
        // that is group_admin_list. A tag without _admin_ would yield a container that does not
        // exist, so such tags need scroll = false.
        if (scroll) compose.onNodeWithTag(tag.substringBefore("_admin_") + "_admin_list").performScrollToNode(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
    }

    private fun account(username: String, name: String, device: String = "other-device"): String =
        server.createAccount("$username@example.com", "secret-1", deviceId = device).also {
            server.put("/api/auth/profile", mapOf("name" to name, "username" to username), it)
        }

    /**
     * Created by Anna, so she owns every chat the tests use; returns the new group's id.
     */
    private fun chat(name: String, type: String, visibility: String? = null): Int =
        server.post("/api/groups/create", mapOf("name" to name, "type" to type, "visibility" to visibility), anna).getAsJsonObject("group").get("id").asInt

    private fun userId(token: String): Int = server.get("/api/auth/me", token).getAsJsonObject("user").get("id").asInt

    private fun myGroup(id: Int): JsonObject =
        server.get("/api/groups/my", anna).getAsJsonArray("groups").map { it.asJsonObject }.first { it.get("id").asInt == id }

    private fun member(id: Int, userId: Int): JsonObject =
        server.get("/api/groups/$id/members", anna).getAsJsonArray("members").map { it.asJsonObject }.first { it.get("id").asInt == userId }

    private fun awaitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitTag(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}
