/*
 * Unit-tests the message list's pure helpers on plain DTOs, with no activity or Compose. Each
 * helper is fed a previous and a current message, with null as the previous message for the first
 * one. Timestamps are ISO-8601 UTC strings.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.ChatMessageSenderDto
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the message list draws by: day labels, sender clusters and sender labels. */
class MessageListRulesTest {
    /**
     * Only the sender id is set; the content is derived from the id.
     */
    private fun message(id: Int, sender: Int, at: String) = ChatMessageDto(id = id, content = "m$id", createdAt = at, sender = ChatMessageSenderDto(sender))

    @Test
    fun aDayLabelStartsTheListAndEveryNewDay() {
        val a = message(1, 7, "2026-03-01T10:00:00Z")
        val b = message(2, 7, "2026-03-01T10:01:00Z")
        val c = message(3, 7, "2026-03-03T10:00:00Z")
        // Null previous starts the list, and b to c crosses from 1 March to 3 March, so both show
        // a label.
        assertEquals(listOf(true, false, true), listOf(null to a, a to b, b to c).map { (p, m) -> shouldShowDateSeparator(p, m) })
    }

    @Test
    fun aClusterIsOneSenderWithinFiveMinutes() {
        val a = message(1, 7, "2026-03-01T10:00:00Z")
        assertEquals(true, belongsToSameCluster(a, message(2, 7, "2026-03-01T10:05:00Z")))
        // Exactly five minutes apart still clusters; one second more does not.
        assertEquals(false, belongsToSameCluster(a, message(2, 7, "2026-03-01T10:05:01Z")))
        assertEquals(false, belongsToSameCluster(a, message(2, 8, "2026-03-01T10:00:30Z")))
        assertEquals(false, belongsToSameCluster(null, a))
    }

    @Test
    fun groupsNameOthersAtTheStartOfTheirCluster() {
        val bob1 = message(1, 7, "2026-03-01T10:00:00Z")
        val bob2 = message(2, 7, "2026-03-01T10:01:00Z")
        val mine = message(3, 1, "2026-03-01T10:02:00Z")
        assertEquals(true, shouldShowSenderLabel(null, bob1, selfUserId = 1, groupMode = true))
        assertEquals(false, shouldShowSenderLabel(bob1, bob2, selfUserId = 1, groupMode = true))
        // Own messages (sender 1 equals selfUserId) get no label, and outside group mode no label
        // shows at all.
        assertEquals(false, shouldShowSenderLabel(bob2, mine, selfUserId = 1, groupMode = true))
        assertEquals(false, shouldShowSenderLabel(null, bob1, selfUserId = 1, groupMode = false))
    }
}
