/*
 * Each test writes through ChatCacheStore into an in-memory AppDatabase that belongs to one test
 * instance and is closed after it, then reads the rows back. The tests cover order, per-user
 * scoping and group filtering. The active user is set before any write or read, because rows are
 * stored and looked up under that user.
 */
package com.melrarix.app.core.cache

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.ChatMessageSenderDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupLastMessageDto
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat list's cache: ChatCacheStore over the given AppDatabase_Impl, through Room. */
@RunWith(RobolectricTestRunner::class)
class ChatCacheStoreTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val store = ChatCacheStore(db.chatSummaryDao(), db.chatMessageDao())

    @After
    fun close() = db.close()

    @Test
    fun summariesArePinnedFirstThenNewestAndKeptPerUser() = runBlocking {
        store.setActiveUserId(1)
        store.writeChatSummaries(
            listOf(
                GroupDto(id = 10, name = "old", lastMessage = GroupLastMessageDto(id = 5, content = "a", createdAt = "2026-01-01T00:00:00Z", senderId = 2)),
                GroupDto(id = 11, name = "new", lastMessage = GroupLastMessageDto(id = 9, content = "b", createdAt = "2026-01-02T00:00:00Z", senderId = 2)),
                GroupDto(id = 12, name = "pinned", pinnedAt = "2026-01-01T00:00:00Z"),
            ),
        )
        // 12 comes first because it has pinnedAt. Of the unpinned two, 11's last message is a day
        // newer than 10's, so 11 precedes 10.
        assertEquals(listOf(12, 11, 10), store.readChatSummaries().map { it.id })
        // Index 1 is group 11, so this checks that its last message's content survives the round
        // trip.
        assertEquals("b", store.readChatSummaries()[1].lastMessage?.content)

        store.setActiveUserId(2)
        assertTrue(store.readChatSummaries().isEmpty())
        // With no active user, reads return an empty list and do not fall back to any stored
        // user's rows.
        store.setActiveUserId(null)
        assertTrue(store.readChatSummaries().isEmpty())
    }

    @Test
    fun messagesRoundTripOldestFirstAndReplaceClearsTheGroup() = runBlocking {
        store.setActiveUserId(1)
        fun message(id: Int, at: String) = ChatMessageDto(
            id = id, groupId = 7, content = "m$id", createdAt = at, sender = ChatMessageSenderDto(id = 3),
        )
        // The messages are written newest first, and readMessages still returns them by createdAt,
        // oldest first, whatever the insert order.
        store.upsertMessages(7, listOf(message(2, "2026-01-01T00:00:02Z"), message(1, "2026-01-01T00:00:01Z")))
        // A message tagged with another group is dropped.
        store.upsertMessages(7, listOf(message(3, "2026-01-01T00:00:03Z").copy(groupId = 8)))
        // Message 3 is absent because its groupId 8 does not match the group 7 that the upsert
        // targets.
        assertEquals(listOf(1, 2), store.readMessages(7).map { it.id })

        // replaceMessages drops messages 1 and 2 instead of merging with them, so only m4 remains.
        store.replaceMessages(7, listOf(message(4, "2026-01-01T00:00:04Z")))
        assertEquals(listOf("m4"), store.readMessages(7).map { it.content })
    }
}
