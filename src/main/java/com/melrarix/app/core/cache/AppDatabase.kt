/*
 * Room database at schema version 4 over the chat summary and chat message tables, exposing one
 * DAO for each.
 */
package com.melrarix.app.core.cache

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [ChatSummaryEntity::class, ChatMessageEntity::class],
    version = 4,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chatSummaryDao(): ChatSummaryDao
    abstract fun chatMessageDao(): ChatMessageDao
}
