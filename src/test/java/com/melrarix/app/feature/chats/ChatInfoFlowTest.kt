package com.melrarix.app.feature.chats

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.melrarix.app.MainActivity
import com.melrarix.app.testing.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Chat info and profiles reached from a chat, from MainActivity against the stand-in server: Anna
 * is signed in on the app; Bob and Carol act through the server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatInfoFlowTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var anna: String
    private lateinit var bob: String
    private var annaId = 0
    private var bobId = 0
    private val appSetup = object : ExternalResource() {
        override fun before() {
            anna = server.signInApp(context, "anna@example.com", DEVICE)
            bob = account("bob", "Bob")
            annaId = server.get("/api/auth/me", anna).getAsJsonObject("user").get("id").asInt
            bobId = server.get("/api/auth/me", bob).getAsJsonObject("user").get("id").asInt
        }
    }
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun j33_chatInfoMutesThenLeavesTheGroup() {
        val club = group(bob, "Club")
        server.post("/api/groups/$club/join", token = anna)
        launch {
            openChat(club)
            compose.onNodeWithTag("chat_title").performClick()
            awaitTag("chat_info_$club")
            compose.onNodeWithTag("chat_info_mute").performClick()
            compose.waitUntil(15_000) { myGroup(club)?.get("mutedAt")?.isJsonNull == false }
            compose.onNodeWithTag("chat_info_leave").performClick()
            awaitTag("chats_tab")
            compose.waitUntil(15_000) { members(club, bob).none { it == annaId } }
            compose.waitUntil(15_000) { compose.onAllNodesWithTag("chat_row_$club").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun swipeRightClosesTheOpenChat() {
        val club = group(bob, "Club")
        server.post("/api/groups/$club/join", token = anna)
        launch {
            openChat(club)
            compose.onNodeWithTag("chat_placeholder_$club").performTouchInput { swipeRight() }
            awaitTag("chats_tab")
            assertTrue(compose.onAllNodesWithTag("chat_placeholder_$club").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun j34_memberProfileFollowedThenMessaged() {
        val club = group(anna, "Club")
        server.post("/api/groups/$club/join", token = bob)
        launch {
            openChat(club)
            compose.onNodeWithTag("chat_admin").performClick()
            awaitTag("group_admin_list")
            compose.onNodeWithTag("group_admin_list").performScrollToNode(hasTestTag("group_admin_members"))
            compose.onNodeWithTag("group_admin_members").performClick()
            awaitTag("group_admin_member_$bobId")
            compose.onNodeWithTag("group_admin_member_$bobId").performClick()
            awaitTag("public_profile_follow")
            compose.onNodeWithTag("public_profile_follow").performClick()
            compose.waitUntil(15_000) { server.get("/api/users/$bobId/stats", anna).get("isFollowing").asBoolean }
            compose.onNodeWithTag("public_profile_message").performClick()
            // The Message button leads into the new direct chat with Bob.
            compose.waitUntil(15_000) { dmWith(bobId) != null }
            awaitTag("chat_placeholder_${dmWith(bobId)}")
        }
    }

    private fun launch(body: () -> Unit) {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { body() }
    }

    private fun openChat(id: Int) {
        awaitTag("chat_row_$id")
        compose.onNodeWithTag("chat_row_$id").performClick()
        awaitTag("chat_placeholder_$id")
    }

    private fun account(username: String, name: String): String =
        server.createAccount("$username@example.com", "secret-1").also {
            server.put("/api/auth/profile", mapOf("name" to name, "username" to username), it)
        }

    private fun group(owner: String, name: String): Int =
        server.post("/api/groups/create", mapOf("name" to name), owner).getAsJsonObject("group").get("id").asInt

    private fun myGroups(): List<JsonObject> = server.get("/api/groups/my", anna).getAsJsonArray("groups").map { it.asJsonObject }

    private fun myGroup(id: Int): JsonObject? = myGroups().firstOrNull { it.get("id").asInt == id }

    private fun dmWith(userId: Int): Int? =
        myGroups().firstOrNull { it.get("isDm")?.asBoolean == true && it.getAsJsonObject("peer")?.get("id")?.asInt == userId }?.get("id")?.asInt

    private fun members(id: Int, token: String): List<Int> =
        server.get("/api/groups/$id/members", token).getAsJsonArray("members").map { it.asJsonObject.get("id").asInt }

    private fun awaitTag(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
    }
}
