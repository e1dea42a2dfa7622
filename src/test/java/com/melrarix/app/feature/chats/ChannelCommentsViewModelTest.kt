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
 * The rules under a post's comments (the flow itself: ChannelCommentsFlowTest): a comment the
 * server refuses comes back to the draft, and an edit changes only the edited comment. It drives
 * the view model the comments route holds.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelCommentsViewModelTest {
    @get:Rule val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun aRefusedCommentComesBackToTheDraftWithTheError() {
        val vm = comments(enabled = false)
        vm.updateDraft("hello")
        vm.sendMessage()
        await { vm.uiState.value.errorMessage != null }
        assertEquals("hello", vm.uiState.value.draftMessage)
        assertTrue(vm.uiState.value.messages.isEmpty())
        assertEquals(0, vm.commentCount.value)
    }

    /** Comments posted from other clients carry no client id; editing one leaves the others as they were. */
    @Test
    fun editingACommentChangesThatCommentOnly() {
        val vm = comments(enabled = true, "bob" to "b1", "bob" to "b2", "anna" to "a1")
        vm.beginEdit(vm.uiState.value.messages.single { it.content == "a1" })
        vm.updateDraft("a1 edited")
        vm.sendMessage()
        await { !vm.uiState.value.isSending }
        assertEquals(listOf("b1", "b2", "a1 edited"), vm.uiState.value.messages.map { it.content })
    }

    /** Bob's channel with a post, [posted] under it by "bob" or "anna" through the server; Anna, subscribed, opens its comments. */
    private fun comments(enabled: Boolean, vararg posted: Pair<String, String>): ChannelCommentsViewModel {
        val anna = server.signInApp(context, "anna@example.com", "robolectric-device")
        val bobToken = server.createAccount("bob@example.com", "secret-1")
        val channel = server.post("/api/groups/create", mapOf("name" to "News", "type" to "channel", "commentsEnabled" to enabled), bobToken)
            .getAsJsonObject("group").get("id").asInt
        val post = server.post("/api/groups/$channel/messages", mapOf("content" to "post"), bobToken).getAsJsonObject("data").get("id").asInt
        server.post("/api/groups/$channel/join", token = anna)
        for ((who, text) in posted) server.post("/api/groups/$channel/posts/$post/comments", mapOf("content" to text), if (who == "bob") bobToken else anna)
        val annaId = server.get("/api/auth/me", anna).getAsJsonObject("user").get("id").asInt
        val container = AppContainer.from(context)
        val vm = ChannelCommentsViewModel(container.api, container.realtimeSocket, GroupDto(id = channel, type = "channel"), annaId, post, 0)
        await { !vm.uiState.value.isLoading }
        return vm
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
