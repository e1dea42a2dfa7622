/*
 * Brings the chat cache tables to the version 4 layout from version 1, 2 or 3, running the same
 * steps whatever the start version. For each table it reads the current column names, creates an
 * empty `_new` table in the target shape, copies over whichever columns the old table has, and
 * fills absent ones with NULL or a fixed default. It then drops the old table and renames the new
 * one into place. Summaries are handled first, then messages, whose three indexes are created
 * after the rename.
 */
package com.melrarix.app.core.cache

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object ChatCacheMigrations {
    /**
     * Each entry jumps straight to 4 instead of chaining steps, so Room runs one of them for any
     * older install and all the work happens in a single migrateToV4 call.
     */
    val ALL: Array<Migration> = arrayOf(
        object : Migration(1, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                migrateToV4(db)
            }
        },
        object : Migration(2, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                migrateToV4(db)
            }
        },
        object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                migrateToV4(db)
            }
        }
    )

    /**
     * Shared by all three start versions, so nothing here may assume a particular old shape; a
     * table can lack columns or be missing entirely.
     */
    private fun migrateToV4(database: SupportSQLiteDatabase) {
        migrateChatSummaries(database)
        migrateChatMessages(database)
    }

    private fun migrateChatSummaries(database: SupportSQLiteDatabase) {
        // Columns are read before anything is dropped; the set is empty when the table is absent,
        // which makes every columnExpr below return its fallback.
        val existingColumns = tableColumns(database, "chat_summaries")
        // Clears any `chat_summaries_new` left behind by an earlier attempt, so the copy starts
        // from an empty table of the target shape.
        database.execSQL("DROP TABLE IF EXISTS `chat_summaries_new`")
        // Column names, types, nullability and the composite primary key must match what Room
        // expects for the version 4 summary entity, or Room's schema check after migration fails.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `chat_summaries_new` (
                `ownerUserId` INTEGER NOT NULL,
                `groupId` INTEGER NOT NULL,
                `name` TEXT,
                `avatar` TEXT,
                `role` TEXT,
                `isDm` INTEGER,
                `type` TEXT,
                `unread` INTEGER,
                `pinnedAt` TEXT,
                `mutedAt` TEXT,
                `peerId` INTEGER,
                `peerUsername` TEXT,
                `peerAvatar` TEXT,
                `peerEmail` TEXT,
                `lastMessageId` INTEGER,
                `lastMessageContent` TEXT,
                `lastMessageCreatedAt` TEXT,
                `lastMessageSenderId` INTEGER,
                `lastMessageSenderName` TEXT,
                `lastMessageReadCount` INTEGER,
                PRIMARY KEY(`ownerUserId`, `groupId`)
            )
            """.trimIndent()
        )

        // With no old table there is nothing to copy, and the empty new table is simply renamed.
        if (tableExists(database, "chat_summaries")) {
            // A table with `id` but no `groupId` carries `id` over as the group key; with neither,
            // every row gets groupId 0.
            val groupIdExpr = when {
                existingColumns.contains("groupId") -> "`groupId`"
                existingColumns.contains("id") -> "`id`"
                else -> "0"
            }
            // INSERT OR REPLACE lets rows that collide on (ownerUserId, groupId) overwrite each
            // other instead of aborting. For example, two old rows with no ownerUserId column and
            // id 5 both map to (0, 5), and only one survives.
            database.execSQL(
                """
                INSERT OR REPLACE INTO `chat_summaries_new` (
                    `ownerUserId`,
                    `groupId`,
                    `name`,
                    `avatar`,
                    `role`,
                    `isDm`,
                    `type`,
                    `unread`,
                    `pinnedAt`,
                    `mutedAt`,
                    `peerId`,
                    `peerUsername`,
                    `peerAvatar`,
                    `peerEmail`,
                    `lastMessageId`,
                    `lastMessageContent`,
                    `lastMessageCreatedAt`,
                    `lastMessageSenderId`,
                    `lastMessageSenderName`,
                    `lastMessageReadCount`
                )
                SELECT
                    ${columnExpr(existingColumns, "ownerUserId", "0")},
                    $groupIdExpr,
                    ${columnExpr(existingColumns, "name")},
                    ${columnExpr(existingColumns, "avatar")},
                    ${columnExpr(existingColumns, "role")},
                    ${columnExpr(existingColumns, "isDm")},
                    ${columnExpr(existingColumns, "type")},
                    ${columnExpr(existingColumns, "unread")},
                    ${columnExpr(existingColumns, "pinnedAt")},
                    ${columnExpr(existingColumns, "mutedAt")},
                    ${columnExpr(existingColumns, "peerId")},
                    ${columnExpr(existingColumns, "peerUsername")},
                    ${columnExpr(existingColumns, "peerAvatar")},
                    ${columnExpr(existingColumns, "peerEmail")},
                    ${columnExpr(existingColumns, "lastMessageId")},
                    ${columnExpr(existingColumns, "lastMessageContent")},
                    ${columnExpr(existingColumns, "lastMessageCreatedAt")},
                    ${columnExpr(existingColumns, "lastMessageSenderId")},
                    ${columnExpr(existingColumns, "lastMessageSenderName")},
                    ${columnExpr(existingColumns, "lastMessageReadCount")}
                FROM `chat_summaries`
                """.trimIndent()
            )
            // The old table has to go before the rename, since the target name must be free.
            database.execSQL("DROP TABLE `chat_summaries`")
        }

        // Runs in both branches, so the table always ends up under its real name.
        database.execSQL("ALTER TABLE `chat_summaries_new` RENAME TO `chat_summaries`")
    }

    private fun migrateChatMessages(database: SupportSQLiteDatabase) {
        // Same probe-create-copy-rename sequence as the summaries, with a three-part key that
        // includes stableId.
        val existingColumns = tableColumns(database, "chat_messages")
        database.execSQL("DROP TABLE IF EXISTS `chat_messages_new`")
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `chat_messages_new` (
                `ownerUserId` INTEGER NOT NULL,
                `groupId` INTEGER NOT NULL,
                `stableId` TEXT NOT NULL,
                `messageId` INTEGER NOT NULL,
                `clientMessageId` TEXT,
                `chatId` INTEGER,
                `channelPostId` INTEGER,
                `commentsCount` INTEGER,
                `content` TEXT NOT NULL,
                `createdAt` TEXT NOT NULL,
                `createdAtEpochMs` INTEGER NOT NULL,
                `updatedAt` TEXT,
                `readCount` INTEGER,
                `readByMe` INTEGER,
                `kind` TEXT,
                `senderId` INTEGER NOT NULL,
                `senderEmail` TEXT,
                `senderProfileName` TEXT,
                `senderProfileUsername` TEXT,
                `senderProfileAvatar` TEXT,
                `replyJson` TEXT,
                `attachmentsJson` TEXT,
                PRIMARY KEY(`ownerUserId`, `groupId`, `stableId`)
            )
            """.trimIndent()
        )

        if (tableExists(database, "chat_messages")) {
            // Unlike the summaries, `id` is not taken as the group here; it feeds messageId below,
            // so such rows get groupId 0.
            val groupIdExpr = if (existingColumns.contains("groupId")) "`groupId`" else "0"
            val messageIdExpr = when {
                // COALESCE turns a NULL old id into 0 because the new `messageId` column is NOT
                // NULL.
                existingColumns.contains("messageId") -> "COALESCE(`messageId`, 0)"
                existingColumns.contains("id") -> "COALESCE(`id`, 0)"
                else -> "0"
            }
            // Rows without a usable stable id fall back to a server-derived one
            val stableIdExpr = when {
                // NULLIF treats an empty string like NULL. For example, stableId '' with messageId
                // 42 becomes 'server-42', and with a NULL messageId it becomes 'server-0'.
                existingColumns.contains("stableId") -> {
                    "COALESCE(NULLIF(`stableId`, ''), 'server-' || $messageIdExpr)"
                }
                // Without a stableId column, a non-empty clientMessageId becomes the stable key.
                existingColumns.contains("clientMessageId") -> {
                    "COALESCE(NULLIF(`clientMessageId`, ''), 'server-' || $messageIdExpr)"
                }
                else -> "'server-' || $messageIdExpr"
            }
            // Rows that resolve to the same (ownerUserId, groupId, stableId), such as several
            // 'server-0' rows in one group, replace each other, so one row per key remains. The
            // NOT NULL columns content, createdAt, createdAtEpochMs and senderId get '' or 0 when
            // the old table lacks them.
            database.execSQL(
                """
                INSERT OR REPLACE INTO `chat_messages_new` (
                    `ownerUserId`,
                    `groupId`,
                    `stableId`,
                    `messageId`,
                    `clientMessageId`,
                    `chatId`,
                    `channelPostId`,
                    `commentsCount`,
                    `content`,
                    `createdAt`,
                    `createdAtEpochMs`,
                    `updatedAt`,
                    `readCount`,
                    `readByMe`,
                    `kind`,
                    `senderId`,
                    `senderEmail`,
                    `senderProfileName`,
                    `senderProfileUsername`,
                    `senderProfileAvatar`,
                    `replyJson`,
                    `attachmentsJson`
                )
                SELECT
                    ${columnExpr(existingColumns, "ownerUserId", "0")},
                    $groupIdExpr,
                    $stableIdExpr,
                    $messageIdExpr,
                    ${columnExpr(existingColumns, "clientMessageId")},
                    ${columnExpr(existingColumns, "chatId")},
                    ${columnExpr(existingColumns, "channelPostId")},
                    ${columnExpr(existingColumns, "commentsCount")},
                    ${columnExpr(existingColumns, "content", "''")},
                    ${columnExpr(existingColumns, "createdAt", "''")},
                    ${columnExpr(existingColumns, "createdAtEpochMs", "0")},
                    ${columnExpr(existingColumns, "updatedAt")},
                    ${columnExpr(existingColumns, "readCount")},
                    ${columnExpr(existingColumns, "readByMe")},
                    ${columnExpr(existingColumns, "kind")},
                    ${columnExpr(existingColumns, "senderId", "0")},
                    ${columnExpr(existingColumns, "senderEmail")},
                    ${columnExpr(existingColumns, "senderProfileName")},
                    ${columnExpr(existingColumns, "senderProfileUsername")},
                    ${columnExpr(existingColumns, "senderProfileAvatar")},
                    ${columnExpr(existingColumns, "replyJson")},
                    ${columnExpr(existingColumns, "attachmentsJson")}
                FROM `chat_messages`
                """.trimIndent()
            )
            // Dropping the old table also drops any indexes it had, which is why they are created
            // again below.
            database.execSQL("DROP TABLE `chat_messages`")
        }

        database.execSQL("ALTER TABLE `chat_messages_new` RENAME TO `chat_messages`")
        // Index names follow Room's index_<table>_<columns> pattern and must match the indices
        // Room expects for the message entity. IF NOT EXISTS avoids an error if an index of that
        // name is already present.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_chat_messages_ownerUserId` ON `chat_messages` (`ownerUserId`)"
        )
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_chat_messages_ownerUserId_groupId` ON `chat_messages` (`ownerUserId`, `groupId`)"
        )
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_chat_messages_ownerUserId_groupId_createdAtEpochMs` ON `chat_messages` (`ownerUserId`, `groupId`, `createdAtEpochMs`)"
        )
    }

    private fun tableExists(database: SupportSQLiteDatabase, tableName: String): Boolean {
        // Matches sqlite_master by exact name; the result is true only when at least one row comes
        // back. `use` closes the cursor on the early return as well.
        database.query(
            "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(tableName)
        ).use { cursor ->
            return cursor.moveToFirst()
        }
    }

    private fun tableColumns(database: SupportSQLiteDatabase, tableName: String): Set<String> {
        // A missing table yields an empty set rather than an error, so callers need no separate
        // check.
        if (!tableExists(database, tableName)) return emptySet()
        database.query("PRAGMA table_info(`$tableName`)").use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            if (nameIndex == -1) return emptySet()
            // A linked set keeps the declaration order, though callers only test membership.
            val columns = linkedSetOf<String>()
            while (cursor.moveToNext()) {
                columns += cursor.getString(nameIndex)
            }
            return columns
        }
    }

    private fun columnExpr(
        existingColumns: Set<String>,
        columnName: String,
        fallback: String = "NULL"
    ): String {
        // The fallback is spliced in as raw SQL, so it must be a valid literal or expression. For
        // example, an absent "peerEmail" gives NULL, and an absent "senderId" with fallback "0"
        // gives 0.
        return if (columnName in existingColumns) "`$columnName`" else fallback
    }
}
