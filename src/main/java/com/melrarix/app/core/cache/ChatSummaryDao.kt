/*
 * Caches each user's ordered chat list, read back sorted by position; replaceAll clears that
 * user's rows and inserts the new list in one transaction, so an empty list leaves the cache
 * empty.
 */
package com.melrarix.app.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ChatSummaryDao {
    @Query("SELECT * FROM chat_summaries WHERE ownerUserId = :ownerUserId ORDER BY position ASC")
    suspend fun getAll(ownerUserId: Int): List<ChatSummaryEntity>

    @Query("DELETE FROM chat_summaries WHERE ownerUserId = :ownerUserId")
    suspend fun clearAll(ownerUserId: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<ChatSummaryEntity>)

    @Transaction
    suspend fun replaceAll(
        ownerUserId: Int,
        items: List<ChatSummaryEntity>
    ) {
        clearAll(ownerUserId)
        if (items.isEmpty()) return
        insertAll(items)
    }
}
