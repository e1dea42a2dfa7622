/*
 * Caches chat messages per user and group in Room, read oldest first with messageId breaking
 * timestamp ties. Writes either upsert rows by key or, through replaceGroup, clear the group and
 * reinsert it in one transaction so readers never see it half replaced.
 */
package com.melrarix.app.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ChatMessageDao {
    @Query(
        "SELECT * FROM chat_messages WHERE ownerUserId = :ownerUserId AND groupId = :groupId ORDER BY createdAtEpochMs ASC, messageId ASC"
    )
    suspend fun getForGroup(
        ownerUserId: Int,
        groupId: Int
    ): List<ChatMessageEntity>

    /**
     * The inner query keeps the newest limit rows and the outer one restores ascending order, so
     * with timestamps 1 to 5 and limit 2 the result is 4 then 5.
     */
    @Query(
        """
        SELECT * FROM (
            SELECT * FROM chat_messages
            WHERE ownerUserId = :ownerUserId AND groupId = :groupId
            ORDER BY createdAtEpochMs DESC, messageId DESC
            LIMIT :limit
        )
        ORDER BY createdAtEpochMs ASC, messageId ASC
        """
    )
    suspend fun getRecentForGroup(
        ownerUserId: Int,
        groupId: Int,
        limit: Int
    ): List<ChatMessageEntity>

    @Query("DELETE FROM chat_messages WHERE ownerUserId = :ownerUserId AND groupId = :groupId")
    suspend fun clearGroup(
        ownerUserId: Int,
        groupId: Int
    )

    @Query("DELETE FROM chat_messages WHERE ownerUserId = :ownerUserId")
    suspend fun clearAll(ownerUserId: Int)

    /**
     * Rows that share an ownerUserId and stableId are overwritten rather than duplicated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<ChatMessageEntity>)

    @Transaction
    suspend fun replaceGroup(
        ownerUserId: Int,
        groupId: Int,
        items: List<ChatMessageEntity>
    ) {
        clearGroup(ownerUserId, groupId)
        if (items.isEmpty()) return
        upsertAll(items)
    }
}
