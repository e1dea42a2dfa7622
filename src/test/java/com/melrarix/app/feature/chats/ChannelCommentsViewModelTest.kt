package com.melrarix.app.feature.chats

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.testing.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/**
 * Comments under a channel post (J35) through the app's ChannelCommentsViewModel against the
 * stand-in server: Anna comments on Bob's post. The comments screen itself still waits for its
 * host (README), so these drive the view model the route would hold.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelCommentsViewModelTest {
    @get:Rule val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun j35_aCommentIsPostedUnderTheChannelPostAndCounted() {
        val (vm, channel, post) = setUp(commentsEnabled = true)
        vm.updateDraft("first!")
        vm.sendMessage()
        await { vm.commentCount.value == 1 && vm.uiState.value.messages.singleOrNull()?.id ?: 0 > 0 }
        val comments = server.get("/api/groups/$channel/posts/$post/comments", bobToken).getAsJsonArray("messages")
        assertEquals("first!", comments.single().asJsonObject.get("content").asString)
        // The comment stays out of the channel's own history.
        assertEquals(1, server.get("/api/groups/$channel/messages", bobToken).getAsJsonArray("messages").size())
    }

    @Test
    fun aRefusedCommentComesBackToTheDraftWithTheError() {
        val (vm, _, _) = setUp(commentsEnabled = false)
        vm.updateDraft("hello")
        vm.sendMessage()
        await { vm.uiState.value.errorMessage != null }
        assertEquals("hello", vm.uiState.value.draftMessage)
        assertTrue(vm.uiState.value.messages.isEmpty())
        assertEquals(0, vm.commentCount.value)
    }

    private lateinit var bobToken: String

    private fun setUp(commentsEnabled: Boolean): Triple<ChannelCommentsViewModel, Int, Int> {
        val anna = server.signInApp(context, "anna@example.com", "robolectric-device")
        bobToken = server.createAccount("bob@example.com", "secret-1")
        val channel = server.post("/api/groups/create", mapOf("name" to "News", "type" to "channel", "commentsEnabled" to commentsEnabled), bobToken)
            .getAsJsonObject("group").get("id").asInt
        val post = server.post("/api/groups/$channel/messages", mapOf("content" to "post"), bobToken).getAsJsonObject("data").get("id").asInt
        server.post("/api/groups/$channel/join", token = anna)
        val annaId = server.get("/api/auth/me", anna).getAsJsonObject("user").get("id").asInt
        val container = AppContainer.from(context)
        val vm = ChannelCommentsViewModel(container.api, container.realtimeSocket, GroupDto(id = channel, type = "channel"), annaId, post, 0)
        await { !vm.uiState.value.isLoading }
        return Triple(vm, channel, post)
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 15 s" }
            Shadows.shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
