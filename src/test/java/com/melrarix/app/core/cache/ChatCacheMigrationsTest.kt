/*
 * Builds a version-2 SQLite file by hand with raw SQL and opens it through Room's AppDatabase with
 * every migration in ChatCacheMigrations.ALL. It then reads the data back through ChatCacheStore
 * and the message DAO. The hand-made chat_messages table has no stableId column, so the last check
 * reads a column that only the migration path can have added.
 */
package com.melrarix.app.core.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat cache of an older app version opens through ChatCacheMigrations with its rows kept. */
@RunWith(RobolectricTestRunner::class)
class ChatCacheMigrationsTest {
    @Test
    fun version2LayoutMigratesKeyedByIdAndClientMessageId() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // getDatabasePath returns the file Room opens under the same name, and mkdirs creates its
        // parent directory first, because openOrCreateDatabase needs that directory to exist.
        val file = context.getDatabasePath("old-cache.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE chat_summaries (ownerUserId INTEGER, id INTEGER, name TEXT, lastMessageId INTEGER, PRIMARY KEY(ownerUserId, id))")
            old.execSQL("INSERT INTO chat_summaries VALUES (1, 5, 'five', 3), (1, 6, 'six', 9)")
            old.execSQL("CREATE TABLE chat_messages (ownerUserId INTEGER, groupId INTEGER, id INTEGER, clientMessageId TEXT, content TEXT, createdAt TEXT, senderId INTEGER)")
            // The first message has an empty clientMessageId and the second a real one, so both
            // ways of keying a row are covered.
            old.execSQL("INSERT INTO chat_messages VALUES (1, 5, 42, '', 'hello', '2026-01-01T00:00:00Z', 2), (1, 5, 43, 'c-43', 'again', '2026-01-01T00:00:01Z', 2)")
            // Setting user_version to 2 makes Room see an old schema and run the registered
            // migrations starting at 2, rather than treating the file as current.
            old.version = 2
        }

        // allowMainThreadQueries lets the DAO calls run on the test thread inside runBlocking.
        val db = Room.databaseBuilder(context, AppDatabase::class.java, "old-cache.db")
            .addMigrations(*ChatCacheMigrations.ALL)
            .allowMainThreadQueries()
            .build()
        val store = ChatCacheStore(db.chatSummaryDao(), db.chatMessageDao())
        // Reads are scoped to the active user, so it must match the ownerUserId (1) the old rows
        // carry before anything is read.
        store.setActiveUserId(1)
        assertEquals(listOf(6 to "six", 5 to "five"), store.readChatSummaries().map { it.id to it.name })
        val messages = store.readMessages(5)
        assertEquals(listOf(42, 43), messages.map { it.id })
        // takeIf maps an empty client id to null, so the check passes whether the migration kept
        // the empty string or stored null.
        assertEquals(listOf(null, "c-43"), messages.map { it.clientMessageId?.takeIf(String::isNotEmpty) })
        // Rows keep distinct stable ids ('server-42' for the empty client id), so both survive a replace.
        assertEquals(2, db.chatMessageDao().getRecentForGroup(1, 5, 10).map { it.stableId }.toSet().size)
        db.close()
    }
}
