/*
 * Backs the app's Room database with two cache tables, chat_summaries and chat_messages, both
 * keyed first by ownerUserId so rows for different owner ids can sit side by side.
 * createOpenDelegate returns the delegate whose hooks Room calls while opening a connection: it
 * creates or drops the tables, checks the on-disk schema against the expected one, and on open
 * starts the invalidation tracker that createInvalidationTracker builds. The two DAO accessors
 * each build their DAO lazily, once per database object, and share it across threads through
 * volatile fields and a lock on the database. The remaining overrides supply clearing, the
 * type-converter map and empty auto-migration data.
 */
package com.melrarix.app.core.cache;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Holds the single ChatSummaryDao for this database; volatile so a thread that reads it outside
   * the lock in chatSummaryDao sees a fully constructed instance.
   */
  private volatile ChatSummaryDao _chatSummaryDao;

  /**
   * Same role as _chatSummaryDao, for the message DAO returned by chatMessageDao.
   */
  private volatile ChatMessageDao _chatMessageDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The arguments are the schema version (4), the identity hash and the legacy hash; the
    // identity hash must stay equal to the value createAllTables writes into room_master_table,
    // since Room compares the stored value with it when deciding whether the schema matches.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(4, "16405700d4523f2d3fb8dcfb70bf968e", "e4deee6cb771c6cecbcc53204181f614") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // One summary row per (ownerUserId, groupId) pair; every column outside the key is
        // nullable, so a summary can be stored before peer or last-message details are known.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `chat_summaries` (`ownerUserId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `name` TEXT, `avatar` TEXT, `role` TEXT, `isDm` INTEGER, `type` TEXT, `unread` INTEGER, `pinnedAt` TEXT, `mutedAt` TEXT, `peerId` INTEGER, `peerUsername` TEXT, `peerAvatar` TEXT, `peerEmail` TEXT, `lastMessageId` INTEGER, `lastMessageContent` TEXT, `lastMessageCreatedAt` TEXT, `lastMessageSenderId` INTEGER, `lastMessageSenderName` TEXT, `lastMessageReadCount` INTEGER, PRIMARY KEY(`ownerUserId`, `groupId`))");
        // The key (ownerUserId, groupId, stableId) lets a group hold many messages, with stableId
        // as TEXT kept apart from messageId; messageId, content, createdAt, createdAtEpochMs and
        // senderId are NOT NULL, so an insert lacking any of them fails.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `chat_messages` (`ownerUserId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `stableId` TEXT NOT NULL, `messageId` INTEGER NOT NULL, `clientMessageId` TEXT, `chatId` INTEGER, `channelPostId` INTEGER, `commentsCount` INTEGER, `content` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `updatedAt` TEXT, `readCount` INTEGER, `readByMe` INTEGER, `kind` TEXT, `senderId` INTEGER NOT NULL, `senderEmail` TEXT, `senderProfileName` TEXT, `senderProfileUsername` TEXT, `senderProfileAvatar` TEXT, `replyJson` TEXT, `attachmentsJson` TEXT, PRIMARY KEY(`ownerUserId`, `groupId`, `stableId`))");
        // Three indexes on chat_messages; the last one, ending in createdAtEpochMs, lets SQLite
        // serve lookups by owner and group that also filter or sort on that numeric timestamp,
        // while createdAt stays as text.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_chat_messages_ownerUserId` ON `chat_messages` (`ownerUserId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_chat_messages_ownerUserId_groupId` ON `chat_messages` (`ownerUserId`, `groupId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_chat_messages_ownerUserId_groupId_createdAtEpochMs` ON `chat_messages` (`ownerUserId`, `groupId`, `createdAtEpochMs`)");
        // room_master_table keeps the identity hash in one fixed row; INSERT OR REPLACE overwrites
        // that row instead of adding a second one when tables are recreated.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '16405700d4523f2d3fb8dcfb70bf968e')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the two entity tables are dropped; room_master_table is left and its row is
        // rewritten by the next createAllTables. Drop order does not matter because neither table
        // declares foreign keys.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `chat_summaries`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `chat_messages`");
      }

      // Nothing further is needed after the tables are first created.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Sets up change tracking on the opened connection so observers of chat_summaries or
        // chat_messages can be told when those tables change.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes FTS sync triggers before any migration runs, so migration steps execute without
        // them in place.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Each Column takes name, SQL type, not-null flag, primary-key position (1-based, 0 when
        // outside the key), default value and origin; here ownerUserId is key position 1 and
        // groupId position 2, matching PRIMARY KEY(ownerUserId, groupId). The map size of 20
        // equals the column count.
        final Map<String, TableInfo.Column> _columnsChatSummaries = new HashMap<String, TableInfo.Column>(20);
        _columnsChatSummaries.put("ownerUserId", new TableInfo.Column("ownerUserId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("role", new TableInfo.Column("role", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("isDm", new TableInfo.Column("isDm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("unread", new TableInfo.Column("unread", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("pinnedAt", new TableInfo.Column("pinnedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("mutedAt", new TableInfo.Column("mutedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("peerId", new TableInfo.Column("peerId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("peerUsername", new TableInfo.Column("peerUsername", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("peerAvatar", new TableInfo.Column("peerAvatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("peerEmail", new TableInfo.Column("peerEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("lastMessageId", new TableInfo.Column("lastMessageId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("lastMessageContent", new TableInfo.Column("lastMessageContent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("lastMessageCreatedAt", new TableInfo.Column("lastMessageCreatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("lastMessageSenderId", new TableInfo.Column("lastMessageSenderId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("lastMessageSenderName", new TableInfo.Column("lastMessageSenderName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatSummaries.put("lastMessageReadCount", new TableInfo.Column("lastMessageReadCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both expected sets are empty, in line with createAllTables, which creates no foreign key
        // and no index for chat_summaries.
        final Set<TableInfo.ForeignKey> _foreignKeysChatSummaries = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesChatSummaries = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatSummaries = new TableInfo("chat_summaries", _columnsChatSummaries, _foreignKeysChatSummaries, _indicesChatSummaries);
        final TableInfo _existingChatSummaries = TableInfo.read(connection, "chat_summaries");
        // On the first mismatch validation returns at once with both the expected and the found
        // table description, so chat_messages is not checked when chat_summaries already differs.
        if (!_infoChatSummaries.equals(_existingChatSummaries)) {
          return new RoomOpenDelegate.ValidationResult(false, "chat_summaries(com.melrarix.app.core.cache.ChatSummaryEntity).\n"
                  + " Expected:\n" + _infoChatSummaries + "\n"
                  + " Found:\n" + _existingChatSummaries);
        }
        // Map size 22 equals the chat_messages column count; stableId is key position 3 after
        // ownerUserId and groupId.
        final Map<String, TableInfo.Column> _columnsChatMessages = new HashMap<String, TableInfo.Column>(22);
        _columnsChatMessages.put("ownerUserId", new TableInfo.Column("ownerUserId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("stableId", new TableInfo.Column("stableId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("messageId", new TableInfo.Column("messageId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("clientMessageId", new TableInfo.Column("clientMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("chatId", new TableInfo.Column("chatId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("channelPostId", new TableInfo.Column("channelPostId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("commentsCount", new TableInfo.Column("commentsCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("createdAtEpochMs", new TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("readCount", new TableInfo.Column("readCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("readByMe", new TableInfo.Column("readByMe", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("kind", new TableInfo.Column("kind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("senderId", new TableInfo.Column("senderId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("senderEmail", new TableInfo.Column("senderEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("senderProfileName", new TableInfo.Column("senderProfileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("senderProfileUsername", new TableInfo.Column("senderProfileUsername", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("senderProfileAvatar", new TableInfo.Column("senderProfileAvatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("replyJson", new TableInfo.Column("replyJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("attachmentsJson", new TableInfo.Column("attachmentsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysChatMessages = new HashSet<TableInfo.ForeignKey>(0);
        // The three expected indexes must match the names, column lists and ASC orders created in
        // createAllTables; a change to one side without the other makes validation fail.
        final Set<TableInfo.Index> _indicesChatMessages = new HashSet<TableInfo.Index>(3);
        _indicesChatMessages.add(new TableInfo.Index("index_chat_messages_ownerUserId", false, Arrays.asList("ownerUserId"), Arrays.asList("ASC")));
        _indicesChatMessages.add(new TableInfo.Index("index_chat_messages_ownerUserId_groupId", false, Arrays.asList("ownerUserId", "groupId"), Arrays.asList("ASC", "ASC")));
        _indicesChatMessages.add(new TableInfo.Index("index_chat_messages_ownerUserId_groupId_createdAtEpochMs", false, Arrays.asList("ownerUserId", "groupId", "createdAtEpochMs"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoChatMessages = new TableInfo("chat_messages", _columnsChatMessages, _foreignKeysChatMessages, _indicesChatMessages);
        final TableInfo _existingChatMessages = TableInfo.read(connection, "chat_messages");
        // Same check as for chat_summaries, now covering indexes as well as columns.
        if (!_infoChatMessages.equals(_existingChatMessages)) {
          return new RoomOpenDelegate.ValidationResult(false, "chat_messages(com.melrarix.app.core.cache.ChatMessageEntity).\n"
                  + " Expected:\n" + _infoChatMessages + "\n"
                  + " Found:\n" + _existingChatMessages);
        }
        // Reached only when both tables matched, so the database is accepted as is.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views, so the tracker
    // watches exactly the two named tables.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "chat_summaries",
        "chat_messages");
  }

  @Override
  public void clearAllTables() {
    // The false argument tells performClear that no foreign keys are involved, matching the empty
    // foreign-key sets; rows of both tables are deleted while the tables remain.
    super.performClear(false, "chat_summaries", "chat_messages");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO interface maps to the converter classes its implementation reports, so the base
    // class can check that the needed converters are present.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ChatSummaryDao.class, ChatSummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChatMessageDao.class, ChatMessageDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so the returned set is empty.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist; the list is returned empty whatever specs are passed in.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ChatSummaryDao chatSummaryDao() {
    // Double-checked locking: the fast path reads the volatile field without a lock, and the check
    // inside synchronized(this) stops two threads that both saw null from building two DAOs, so
    // every caller gets the same instance.
    if (_chatSummaryDao != null) {
      return _chatSummaryDao;
    } else {
      synchronized(this) {
        if(_chatSummaryDao == null) {
          _chatSummaryDao = new ChatSummaryDao_Impl(this);
        }
        return _chatSummaryDao;
      }
    }
  }

  @Override
  public ChatMessageDao chatMessageDao() {
    // Same double-checked pattern as chatSummaryDao, sharing the database object as its lock.
    if (_chatMessageDao != null) {
      return _chatMessageDao;
    } else {
      synchronized(this) {
        if(_chatMessageDao == null) {
          _chatMessageDao = new ChatMessageDao_Impl(this);
        }
        return _chatMessageDao;
      }
    }
  }
}
