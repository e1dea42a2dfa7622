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
 * The rule under a post's comments (J35; the job itself: ChannelCommentsFlowTest): a comment the
 * server refuses comes back to the draft. It drives the view model the comments route holds.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelCommentsViewModelTest {
    @get:Rule val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun aRefusedCommentComesBackToTheDraftWithTheError() {
        val vm = channelWithCommentsOff()
        vm.updateDraft("hello")
        vm.sendMessage()
        await { vm.uiState.value.errorMessage != null }
        assertEquals("hello", vm.uiState.value.draftMessage)
        assertTrue(vm.uiState.value.messages.isEmpty())
        assertEquals(0, vm.commentCount.value)
    }

    private fun channelWithCommentsOff(): ChannelCommentsViewModel {
        val anna = server.signInApp(context, "anna@example.com", "robolectric-device")
        val bobToken = server.createAccount("bob@example.com", "secret-1")
        val channel = server.post("/api/groups/create", mapOf("name" to "News", "type" to "channel", "commentsEnabled" to false), bobToken)
            .getAsJsonObject("group").get("id").asInt
        val post = server.post("/api/groups/$channel/messages", mapOf("content" to "post"), bobToken).getAsJsonObject("data").get("id").asInt
        server.post("/api/groups/$channel/join", token = anna)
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
