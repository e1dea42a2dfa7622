/*
 * Caches chat messages in the SQLite table chat_messages through Room, with every row tagged by an
 * owner user id and a group id. One insert adapter turns each entity's 22 properties into
 * statement parameters, and both read methods turn each result row back into an entity, using the
 * same column names and constructor order. Each operation is a suspending call that DBUtil runs
 * against the shared RoomDatabase: reads take a read-only connection, while writes run inside a
 * transaction. Every read and delete filters on ownerUserId, so rows stored for one owner are
 * never returned or removed for another.
 */
package com.melrarix.app.core.cache;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements ChatMessageDao on top of one RoomDatabase. The only state is the database handle and
 * the insert adapter, both set once in the constructor and never reassigned.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class ChatMessageDao_Impl implements ChatMessageDao {
  // Shared database handle; each method passes it to DBUtil, which supplies the connection the SQL
  // runs on.
  private final RoomDatabase database;

  // Reusable insert helper used only by upsertAll. Its SQL text and its bind method must stay in
  // step, column for column.
  private final EntityInsertAdapter<ChatMessageEntity> insertAdapter;

  // Stores the database and builds the insert adapter up front, so upsertAll does not have to
  // build SQL again on each call.
  public ChatMessageDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertAdapter<ChatMessageEntity>() {
      @Override
      protected String createQuery() {
        // OR REPLACE means that when a row clashes with an existing one on the primary key or a
        // unique constraint, the old row is removed and the new one written, so upsertAll
        // overwrites instead of failing. The 22 placeholders match the column list by position.
        // Adding or reordering a column means changing this list, the placeholder count and every
        // bind index below together.
        return "INSERT OR REPLACE INTO `chat_messages` (`ownerUserId`,`groupId`,`stableId`,`messageId`,`clientMessageId`,`chatId`,`channelPostId`,`commentsCount`,`content`,`createdAt`,`createdAtEpochMs`,`updatedAt`,`readCount`,`readByMe`,`kind`,`senderId`,`senderEmail`,`senderProfileName`,`senderProfileUsername`,`senderProfileAvatar`,`replyJson`,`attachmentsJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the 1-based parameters in the same order as the column list. Each nullable property
      // binds NULL when absent, and each non-null property is bound directly. Example: an entity
      // with no content binds NULL at index 9 but still binds its senderId at index 16.
      @Override
      protected void bind(SQLiteStatement statement, ChatMessageEntity entity) {
        statement.bindLong(1, (long) entity.getOwnerUserId());
        statement.bindLong(2, (long) entity.getGroupId());
        if (entity.getStableId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getStableId());
        }
        statement.bindLong(4, (long) entity.getMessageId());
        if (entity.getClientMessageId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getClientMessageId());
        }
        if (entity.getChatId() == null) {
          statement.bindNull(6);
        } else {
          // The null check has to come first, because the cast unboxes the Integer and would throw
          // on null. The int is then widened to long for bindLong.
          statement.bindLong(6, (long) (int) entity.getChatId());
        }
        if (entity.getChannelPostId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, (long) (int) entity.getChannelPostId());
        }
        if (entity.getCommentsCount() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, (long) (int) entity.getCommentsCount());
        }
        if (entity.getContent() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getContent());
        }
        if (entity.getCreatedAt() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getCreatedAt());
        }
        // Bound with no null branch. This matches how both reads treat the column: they load it as
        // a primitive long and use it as the first sort key.
        statement.bindLong(11, entity.getCreatedAtEpochMs());
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getUpdatedAt());
        }
        if (entity.getReadCount() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, (long) (int) entity.getReadCount());
        }
        // Stores the Boolean as an INTEGER: true becomes 1, false becomes 0 and null becomes NULL,
        // which keeps the three states apart. The reads reverse this with a non-zero test.
        final Integer _tmp = entity.getReadByMe() == null ? null : (entity.getReadByMe() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, (long) _tmp);
        }
        if (entity.getKind() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getKind());
        }
        // senderId, like ownerUserId, groupId and messageId, is written with no null branch, so
        // every stored row has a value in these columns.
        statement.bindLong(16, (long) entity.getSenderId());
        if (entity.getSenderEmail() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getSenderEmail());
        }
        if (entity.getSenderProfileName() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getSenderProfileName());
        }
        if (entity.getSenderProfileUsername() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getSenderProfileUsername());
        }
        if (entity.getSenderProfileAvatar() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getSenderProfileAvatar());
        }
        if (entity.getReplyJson() == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.getReplyJson());
        }
        if (entity.getAttachmentsJson() == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, entity.getAttachmentsJson());
        }
      }
    };
  }

  // Inserts the whole list through the adapter on a writable connection inside a transaction. If
  // any item throws, none of the batch is kept, and an empty list writes nothing. The result is
  // Unit once the work completes.
  @Override
  public Object upsertAll(final List<ChatMessageEntity> items,
      final Continuation<? super Unit> $completion) {
    // The flags false and true ask DBUtil for a writable connection and a transaction around the
    // lambda.
    return DBUtil.performSuspending(database, false, true, (_connection) -> {
      insertAdapter.insert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  // The work is whatever the interface's default replaceGroup does with these arguments. Because
  // it all runs in one transaction, its statements commit together or are rolled back together.
  @Override
  public Object replaceGroup(final int ownerUserId, final int groupId,
      final List<ChatMessageEntity> items, final Continuation<? super Unit> $completion) {
    // Runs the interface's default implementation inside a single transaction.
    return DBUtil.performInTransactionSuspending(database,
        (_continuation) -> ChatMessageDao.super.replaceGroup(ownerUserId, groupId, items, _continuation),
        $completion);
  }

  // Returns every cached message for one owner and group, oldest first. Rows with equal
  // createdAtEpochMs are ordered by messageId and then stableId, so the order stays fixed across
  // calls. Example: two rows at 1000 ms with messageId 7 and 5 come back as 5 and then 7.
  @Override
  public Object getForGroup(final int ownerUserId, final int groupId,
      final Continuation<? super List<ChatMessageEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM chat_messages\n"
            + "        WHERE ownerUserId = ? AND groupId = ?\n"
            + "        ORDER BY createdAtEpochMs ASC, messageId ASC, stableId ASC\n"
            + "        ";
    // The flags true and false give a read-only connection with no transaction, which is enough
    // for a single SELECT.
    return DBUtil.performSuspending(database, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Parameters are 1-based and follow the order of the placeholders in the SQL: ownerUserId
        // first, then groupId.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, (long) ownerUserId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, (long) groupId);
        // Each column position is looked up by name once, before the loop, because SELECT * does
        // not fix the column order in this code. The lookup throws if the table has no column with
        // that name, so a renamed column fails here rather than returning wrong data.
        final int _columnIndexOfOwnerUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerUserId");
        final int _columnIndexOfGroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "groupId");
        final int _columnIndexOfStableId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stableId");
        final int _columnIndexOfMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageId");
        final int _columnIndexOfClientMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientMessageId");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfChannelPostId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelPostId");
        final int _columnIndexOfCommentsCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "commentsCount");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfReadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "readCount");
        final int _columnIndexOfReadByMe = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "readByMe");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderId");
        final int _columnIndexOfSenderEmail = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEmail");
        final int _columnIndexOfSenderProfileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderProfileName");
        final int _columnIndexOfSenderProfileUsername = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderProfileUsername");
        final int _columnIndexOfSenderProfileAvatar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderProfileAvatar");
        final int _columnIndexOfReplyJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "replyJson");
        final int _columnIndexOfAttachmentsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachmentsJson");
        final List<ChatMessageEntity> _result = new ArrayList<ChatMessageEntity>();
        // step moves to the next row and returns false after the last one, so a group with no rows
        // gives an empty list, never null.
        while (_stmt.step()) {
          final ChatMessageEntity _item;
          final int _tmpOwnerUserId;
          // The stored long is cast to int, which keeps only its low 32 bits. Values written from
          // int properties come back unchanged.
          _tmpOwnerUserId = (int) (_stmt.getLong(_columnIndexOfOwnerUserId));
          final int _tmpGroupId;
          _tmpGroupId = (int) (_stmt.getLong(_columnIndexOfGroupId));
          final String _tmpStableId;
          // Nullable text columns are checked with isNull before getText, so a stored NULL becomes
          // a Java null rather than a value read from an empty column.
          if (_stmt.isNull(_columnIndexOfStableId)) {
            _tmpStableId = null;
          } else {
            _tmpStableId = _stmt.getText(_columnIndexOfStableId);
          }
          final int _tmpMessageId;
          _tmpMessageId = (int) (_stmt.getLong(_columnIndexOfMessageId));
          final String _tmpClientMessageId;
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null;
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId);
          }
          final Integer _tmpChatId;
          if (_stmt.isNull(_columnIndexOfChatId)) {
            _tmpChatId = null;
          } else {
            _tmpChatId = (int) (_stmt.getLong(_columnIndexOfChatId));
          }
          final Integer _tmpChannelPostId;
          if (_stmt.isNull(_columnIndexOfChannelPostId)) {
            _tmpChannelPostId = null;
          } else {
            _tmpChannelPostId = (int) (_stmt.getLong(_columnIndexOfChannelPostId));
          }
          final Integer _tmpCommentsCount;
          if (_stmt.isNull(_columnIndexOfCommentsCount)) {
            _tmpCommentsCount = null;
          } else {
            _tmpCommentsCount = (int) (_stmt.getLong(_columnIndexOfCommentsCount));
          }
          final String _tmpContent;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent);
          }
          final String _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final String _tmpUpdatedAt;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          final Integer _tmpReadCount;
          if (_stmt.isNull(_columnIndexOfReadCount)) {
            _tmpReadCount = null;
          } else {
            _tmpReadCount = (int) (_stmt.getLong(_columnIndexOfReadCount));
          }
          final Boolean _tmpReadByMe;
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfReadByMe)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfReadByMe));
          }
          // Decodes the stored 0/1: NULL becomes null, 0 becomes false and any other number
          // becomes true. Example: a stored 2 would read as true.
          _tmpReadByMe = _tmp == null ? null : _tmp != 0;
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final int _tmpSenderId;
          _tmpSenderId = (int) (_stmt.getLong(_columnIndexOfSenderId));
          final String _tmpSenderEmail;
          if (_stmt.isNull(_columnIndexOfSenderEmail)) {
            _tmpSenderEmail = null;
          } else {
            _tmpSenderEmail = _stmt.getText(_columnIndexOfSenderEmail);
          }
          final String _tmpSenderProfileName;
          if (_stmt.isNull(_columnIndexOfSenderProfileName)) {
            _tmpSenderProfileName = null;
          } else {
            _tmpSenderProfileName = _stmt.getText(_columnIndexOfSenderProfileName);
          }
          final String _tmpSenderProfileUsername;
          if (_stmt.isNull(_columnIndexOfSenderProfileUsername)) {
            _tmpSenderProfileUsername = null;
          } else {
            _tmpSenderProfileUsername = _stmt.getText(_columnIndexOfSenderProfileUsername);
          }
          final String _tmpSenderProfileAvatar;
          if (_stmt.isNull(_columnIndexOfSenderProfileAvatar)) {
            _tmpSenderProfileAvatar = null;
          } else {
            _tmpSenderProfileAvatar = _stmt.getText(_columnIndexOfSenderProfileAvatar);
          }
          final String _tmpReplyJson;
          if (_stmt.isNull(_columnIndexOfReplyJson)) {
            _tmpReplyJson = null;
          } else {
            _tmpReplyJson = _stmt.getText(_columnIndexOfReplyJson);
          }
          final String _tmpAttachmentsJson;
          if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
            _tmpAttachmentsJson = null;
          } else {
            _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson);
          }
          // The arguments follow the entity constructor's parameter order, which is the same as
          // the insert column list. Swapping two arguments of the same type would compile but put
          // data in the wrong field.
          _item = new ChatMessageEntity(_tmpOwnerUserId,_tmpGroupId,_tmpStableId,_tmpMessageId,_tmpClientMessageId,_tmpChatId,_tmpChannelPostId,_tmpCommentsCount,_tmpContent,_tmpCreatedAt,_tmpCreatedAtEpochMs,_tmpUpdatedAt,_tmpReadCount,_tmpReadByMe,_tmpKind,_tmpSenderId,_tmpSenderEmail,_tmpSenderProfileName,_tmpSenderProfileUsername,_tmpSenderProfileAvatar,_tmpReplyJson,_tmpAttachmentsJson);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns at most limit messages for one owner and group, newest first. The same three sort keys
  // are all reversed, so the result is the tail of getForGroup's list in reverse order. Example:
  // with 50 rows and a limit of 20, the 20 latest come back, the latest first.
  @Override
  public Object getRecentForGroup(final int ownerUserId, final int groupId, final int limit,
      final Continuation<? super List<ChatMessageEntity>> $completion) {
    // In SQLite, a LIMIT of 0 returns no rows and a negative LIMIT sets no upper bound. The limit
    // is bound as a parameter rather than joined into the SQL string.
    final String _sql = "\n"
            + "        SELECT * FROM chat_messages\n"
            + "        WHERE ownerUserId = ? AND groupId = ?\n"
            + "        ORDER BY createdAtEpochMs DESC, messageId DESC, stableId DESC\n"
            + "        LIMIT ?\n"
            + "        ";
    return DBUtil.performSuspending(database, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, (long) ownerUserId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, (long) groupId);
        _argIndex = 3;
        // The third placeholder is the LIMIT value, bound after the two filter values to match
        // their order in the SQL.
        _stmt.bindLong(_argIndex, (long) limit);
        final int _columnIndexOfOwnerUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerUserId");
        final int _columnIndexOfGroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "groupId");
        final int _columnIndexOfStableId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stableId");
        final int _columnIndexOfMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageId");
        final int _columnIndexOfClientMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientMessageId");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfChannelPostId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelPostId");
        final int _columnIndexOfCommentsCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "commentsCount");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfCreatedAtEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAtEpochMs");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfReadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "readCount");
        final int _columnIndexOfReadByMe = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "readByMe");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderId");
        final int _columnIndexOfSenderEmail = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderEmail");
        final int _columnIndexOfSenderProfileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderProfileName");
        final int _columnIndexOfSenderProfileUsername = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderProfileUsername");
        final int _columnIndexOfSenderProfileAvatar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderProfileAvatar");
        final int _columnIndexOfReplyJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "replyJson");
        final int _columnIndexOfAttachmentsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachmentsJson");
        // The list only grows as rows are stepped through, so its size never exceeds the bound
        // limit.
        final List<ChatMessageEntity> _result = new ArrayList<ChatMessageEntity>();
        while (_stmt.step()) {
          final ChatMessageEntity _item;
          final int _tmpOwnerUserId;
          _tmpOwnerUserId = (int) (_stmt.getLong(_columnIndexOfOwnerUserId));
          final int _tmpGroupId;
          _tmpGroupId = (int) (_stmt.getLong(_columnIndexOfGroupId));
          final String _tmpStableId;
          if (_stmt.isNull(_columnIndexOfStableId)) {
            _tmpStableId = null;
          } else {
            _tmpStableId = _stmt.getText(_columnIndexOfStableId);
          }
          final int _tmpMessageId;
          _tmpMessageId = (int) (_stmt.getLong(_columnIndexOfMessageId));
          final String _tmpClientMessageId;
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null;
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId);
          }
          final Integer _tmpChatId;
          if (_stmt.isNull(_columnIndexOfChatId)) {
            _tmpChatId = null;
          } else {
            _tmpChatId = (int) (_stmt.getLong(_columnIndexOfChatId));
          }
          final Integer _tmpChannelPostId;
          if (_stmt.isNull(_columnIndexOfChannelPostId)) {
            _tmpChannelPostId = null;
          } else {
            _tmpChannelPostId = (int) (_stmt.getLong(_columnIndexOfChannelPostId));
          }
          final Integer _tmpCommentsCount;
          if (_stmt.isNull(_columnIndexOfCommentsCount)) {
            _tmpCommentsCount = null;
          } else {
            _tmpCommentsCount = (int) (_stmt.getLong(_columnIndexOfCommentsCount));
          }
          final String _tmpContent;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent);
          }
          final String _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final long _tmpCreatedAtEpochMs;
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs);
          final String _tmpUpdatedAt;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          final Integer _tmpReadCount;
          if (_stmt.isNull(_columnIndexOfReadCount)) {
            _tmpReadCount = null;
          } else {
            _tmpReadCount = (int) (_stmt.getLong(_columnIndexOfReadCount));
          }
          final Boolean _tmpReadByMe;
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfReadByMe)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfReadByMe));
          }
          // Uses the same non-zero decoding as getForGroup, so both reads give the same readByMe
          // for the same stored row.
          _tmpReadByMe = _tmp == null ? null : _tmp != 0;
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final int _tmpSenderId;
          _tmpSenderId = (int) (_stmt.getLong(_columnIndexOfSenderId));
          final String _tmpSenderEmail;
          if (_stmt.isNull(_columnIndexOfSenderEmail)) {
            _tmpSenderEmail = null;
          } else {
            _tmpSenderEmail = _stmt.getText(_columnIndexOfSenderEmail);
          }
          final String _tmpSenderProfileName;
          if (_stmt.isNull(_columnIndexOfSenderProfileName)) {
            _tmpSenderProfileName = null;
          } else {
            _tmpSenderProfileName = _stmt.getText(_columnIndexOfSenderProfileName);
          }
          final String _tmpSenderProfileUsername;
          if (_stmt.isNull(_columnIndexOfSenderProfileUsername)) {
            _tmpSenderProfileUsername = null;
          } else {
            _tmpSenderProfileUsername = _stmt.getText(_columnIndexOfSenderProfileUsername);
          }
          final String _tmpSenderProfileAvatar;
          if (_stmt.isNull(_columnIndexOfSenderProfileAvatar)) {
            _tmpSenderProfileAvatar = null;
          } else {
            _tmpSenderProfileAvatar = _stmt.getText(_columnIndexOfSenderProfileAvatar);
          }
          final String _tmpReplyJson;
          if (_stmt.isNull(_columnIndexOfReplyJson)) {
            _tmpReplyJson = null;
          } else {
            _tmpReplyJson = _stmt.getText(_columnIndexOfReplyJson);
          }
          final String _tmpAttachmentsJson;
          if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
            _tmpAttachmentsJson = null;
          } else {
            _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson);
          }
          _item = new ChatMessageEntity(_tmpOwnerUserId,_tmpGroupId,_tmpStableId,_tmpMessageId,_tmpClientMessageId,_tmpChatId,_tmpChannelPostId,_tmpCommentsCount,_tmpContent,_tmpCreatedAt,_tmpCreatedAtEpochMs,_tmpUpdatedAt,_tmpReadCount,_tmpReadByMe,_tmpKind,_tmpSenderId,_tmpSenderEmail,_tmpSenderProfileName,_tmpSenderProfileUsername,_tmpSenderProfileAvatar,_tmpReplyJson,_tmpAttachmentsJson);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every cached message for one owner and group inside a transaction. Other groups and
  // other owners are left untouched.
  @Override
  public Object clearGroup(final int ownerUserId, final int groupId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM chat_messages WHERE ownerUserId = ? AND groupId = ?";
    return DBUtil.performSuspending(database, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, (long) ownerUserId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, (long) groupId);
        // A single step runs the DELETE. It returns no rows, and deleting zero rows is not an
        // error, so clearing an empty group simply succeeds.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes all cached messages for one owner across every group. Rows that belong to other owner
  // ids stay in place.
  @Override
  public Object clearAll(final int ownerUserId, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM chat_messages WHERE ownerUserId = ?";
    return DBUtil.performSuspending(database, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, (long) ownerUserId);
        // One step runs the statement. The finally block below closes it even if the delete
        // throws.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list because this DAO needs no type converters. Every column maps straight to
  // text or an integer, and the Boolean is handled inline as 0 or 1.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
