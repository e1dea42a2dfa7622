/*
 * Stores and reads each user's chat list rows in the chat_summaries table through a Room database.
 * The insert adapter built in the constructor binds each entity's twenty fields to a prepared
 * INSERT OR REPLACE statement, and insertAll passes whole lists through it. replaceAll runs the
 * interface's default body inside one transaction. getAll reads one owner's rows back into
 * entities, pinned rows first and then by newest message, and clearAll deletes every row for one
 * owner. Each operation is a suspending call that hands its work to DBUtil along with the database
 * held in __db.
 */
package com.melrarix.app.core.cache;

import androidx.annotation.NonNull;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatSummaryDao_Impl implements ChatSummaryDao {
  // Database that every operation runs against; each DBUtil call takes it and supplies the
  // connection that the lambdas receive.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insertAll call, so the SQL text and bind
  // order stay fixed for this object's life.
  private final EntityInsertAdapter<ChatSummaryEntity> __insertAdapterOfChatSummaryEntity;

  // Only stores the database and builds the adapter; nothing touches the database until a DAO
  // method runs.
  public ChatSummaryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfChatSummaryEntity = new EntityInsertAdapter<ChatSummaryEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ChatSummaryEntity entity) {
        // Bind positions 1 to 20 must follow the column order listed in createQuery. If a column
        // moves in one place and not the other, values land in the wrong columns. ownerUserId and
        // groupId are bound with no null check, and getAll reads them back as primitive ints.
        statement.bindLong(1, entity.getOwnerUserId());
        statement.bindLong(2, entity.getGroupId());
        // Every nullable field follows this pattern: an absent value is stored as SQL NULL, not as
        // an empty string or zero, and getAll turns NULL back into null.
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getName());
        }
        if (entity.getAvatar() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getAvatar());
        }
        if (entity.getRole() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getRole());
        }
        // isDm is stored as an integer, with true as 1, false as 0 and null as NULL; getAll
        // reverses this mapping.
        final Integer _tmp = entity.isDm() == null ? null : (entity.isDm() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp);
        }
        if (entity.getType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getType());
        }
        if (entity.getUnread() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getUnread());
        }
        // pinnedAt is kept as text; getAll treats both NULL and an empty string as not pinned when
        // sorting.
        if (entity.getPinnedAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getPinnedAt());
        }
        if (entity.getMutedAt() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getMutedAt());
        }
        if (entity.getPeerId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getPeerId());
        }
        if (entity.getPeerUsername() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getPeerUsername());
        }
        if (entity.getPeerAvatar() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getPeerAvatar());
        }
        if (entity.getPeerEmail() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getPeerEmail());
        }
        // lastMessageId also drives getAll's second sort key, where NULL counts as 0.
        if (entity.getLastMessageId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getLastMessageId());
        }
        if (entity.getLastMessageContent() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getLastMessageContent());
        }
        if (entity.getLastMessageCreatedAt() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getLastMessageCreatedAt());
        }
        if (entity.getLastMessageSenderId() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getLastMessageSenderId());
        }
        if (entity.getLastMessageSenderName() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getLastMessageSenderName());
        }
        if (entity.getLastMessageReadCount() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getLastMessageReadCount());
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE makes a row that collides with an existing key replace that row
        // instead of failing the whole insert. The twenty placeholders match the twenty bind
        // positions above.
        return "INSERT OR REPLACE INTO `chat_summaries` (`ownerUserId`,`groupId`,`name`,`avatar`,`role`,`isDm`,`type`,`unread`,`pinnedAt`,`mutedAt`,`peerId`,`peerUsername`,`peerAvatar`,`peerEmail`,`lastMessageId`,`lastMessageContent`,`lastMessageCreatedAt`,`lastMessageSenderId`,`lastMessageSenderName`,`lastMessageReadCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
  }

  @Override
  public Object insertAll(final List<ChatSummaryEntity> items,
      final Continuation<? super Unit> $completion) {
    // The flags ask for a writable connection inside a transaction, so all rows in the list are
    // written as one unit. An empty list writes no rows.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfChatSummaryEntity.insert(_connection, items);
      // The suspending signature returns Unit, so the block yields Unit.INSTANCE after the insert.
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object replaceAll(final int ownerUserId, final List<ChatSummaryEntity> items,
      final Continuation<? super Unit> $completion) {
    // Runs the interface's default replaceAll body for ownerUserId inside a single transaction and
    // passes the continuation through, so every write that body makes commits together or rolls
    // back together.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> ChatSummaryDao.super.replaceAll(ownerUserId, items, __cont), $completion);
  }

  @Override
  public Object getAll(final int ownerUserId,
      final Continuation<? super List<ChatSummaryEntity>> $completion) {
    // Orders by pinned flag first, then by lastMessageId descending with NULL as 0, then by
    // groupId ascending. Example: A pinned with id 5, B unpinned with pinnedAt '' and id 9, C and
    // D unpinned with a NULL id and groupIds 2 and 1. The result is A, B, D, C.
    final String _sql = "\n        SELECT * FROM chat_summaries\n        WHERE ownerUserId = ?\n        ORDER BY\n            CASE WHEN pinnedAt IS NOT NULL AND pinnedAt != '' THEN 1 ELSE 0 END DESC,\n            COALESCE(lastMessageId, 0) DESC,\n            groupId ASC\n        ";
    // Read-only access with no transaction, because the query only reads.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The owner id is the query's only parameter, so rows of other owners never appear.
        _stmt.bindLong(_argIndex, ownerUserId);
        // Columns are located by name once per query, and the lookup throws if one is missing, so
        // the order of SELECT * columns does not matter.
        final int _columnIndexOfOwnerUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerUserId");
        final int _columnIndexOfGroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "groupId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfAvatar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatar");
        final int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
        final int _columnIndexOfIsDm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isDm");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfUnread = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unread");
        final int _columnIndexOfPinnedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinnedAt");
        final int _columnIndexOfMutedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mutedAt");
        final int _columnIndexOfPeerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "peerId");
        final int _columnIndexOfPeerUsername = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "peerUsername");
        final int _columnIndexOfPeerAvatar = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "peerAvatar");
        final int _columnIndexOfPeerEmail = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "peerEmail");
        final int _columnIndexOfLastMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageId");
        final int _columnIndexOfLastMessageContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageContent");
        final int _columnIndexOfLastMessageCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageCreatedAt");
        final int _columnIndexOfLastMessageSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageSenderId");
        final int _columnIndexOfLastMessageSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageSenderName");
        final int _columnIndexOfLastMessageReadCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageReadCount");
        // An owner with no rows gets an empty list, not null.
        final List<ChatSummaryEntity> _result = new ArrayList<ChatSummaryEntity>();
        while (_stmt.step()) {
          final ChatSummaryEntity _item;
          final int _tmpOwnerUserId;
          // Integer columns are read as long and cast to int; a stored value outside the int range
          // would be truncated.
          _tmpOwnerUserId = (int) (_stmt.getLong(_columnIndexOfOwnerUserId));
          final int _tmpGroupId;
          _tmpGroupId = (int) (_stmt.getLong(_columnIndexOfGroupId));
          final String _tmpName;
          // A NULL column becomes null in the entity, which matches how bind stores absent values.
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpAvatar;
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null;
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar);
          }
          final String _tmpRole;
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null;
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole);
          }
          final Boolean _tmpIsDm;
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfIsDm)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfIsDm));
          }
          // Any non-zero value reads as true, so the 1 written by bind comes back as true and NULL
          // stays null.
          _tmpIsDm = _tmp == null ? null : _tmp != 0;
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final Integer _tmpUnread;
          if (_stmt.isNull(_columnIndexOfUnread)) {
            _tmpUnread = null;
          } else {
            _tmpUnread = (int) (_stmt.getLong(_columnIndexOfUnread));
          }
          final String _tmpPinnedAt;
          if (_stmt.isNull(_columnIndexOfPinnedAt)) {
            _tmpPinnedAt = null;
          } else {
            _tmpPinnedAt = _stmt.getText(_columnIndexOfPinnedAt);
          }
          final String _tmpMutedAt;
          if (_stmt.isNull(_columnIndexOfMutedAt)) {
            _tmpMutedAt = null;
          } else {
            _tmpMutedAt = _stmt.getText(_columnIndexOfMutedAt);
          }
          final Integer _tmpPeerId;
          if (_stmt.isNull(_columnIndexOfPeerId)) {
            _tmpPeerId = null;
          } else {
            _tmpPeerId = (int) (_stmt.getLong(_columnIndexOfPeerId));
          }
          final String _tmpPeerUsername;
          if (_stmt.isNull(_columnIndexOfPeerUsername)) {
            _tmpPeerUsername = null;
          } else {
            _tmpPeerUsername = _stmt.getText(_columnIndexOfPeerUsername);
          }
          final String _tmpPeerAvatar;
          if (_stmt.isNull(_columnIndexOfPeerAvatar)) {
            _tmpPeerAvatar = null;
          } else {
            _tmpPeerAvatar = _stmt.getText(_columnIndexOfPeerAvatar);
          }
          final String _tmpPeerEmail;
          if (_stmt.isNull(_columnIndexOfPeerEmail)) {
            _tmpPeerEmail = null;
          } else {
            _tmpPeerEmail = _stmt.getText(_columnIndexOfPeerEmail);
          }
          final Integer _tmpLastMessageId;
          if (_stmt.isNull(_columnIndexOfLastMessageId)) {
            _tmpLastMessageId = null;
          } else {
            _tmpLastMessageId = (int) (_stmt.getLong(_columnIndexOfLastMessageId));
          }
          final String _tmpLastMessageContent;
          if (_stmt.isNull(_columnIndexOfLastMessageContent)) {
            _tmpLastMessageContent = null;
          } else {
            _tmpLastMessageContent = _stmt.getText(_columnIndexOfLastMessageContent);
          }
          final String _tmpLastMessageCreatedAt;
          if (_stmt.isNull(_columnIndexOfLastMessageCreatedAt)) {
            _tmpLastMessageCreatedAt = null;
          } else {
            _tmpLastMessageCreatedAt = _stmt.getText(_columnIndexOfLastMessageCreatedAt);
          }
          final Integer _tmpLastMessageSenderId;
          if (_stmt.isNull(_columnIndexOfLastMessageSenderId)) {
            _tmpLastMessageSenderId = null;
          } else {
            _tmpLastMessageSenderId = (int) (_stmt.getLong(_columnIndexOfLastMessageSenderId));
          }
          final String _tmpLastMessageSenderName;
          if (_stmt.isNull(_columnIndexOfLastMessageSenderName)) {
            _tmpLastMessageSenderName = null;
          } else {
            _tmpLastMessageSenderName = _stmt.getText(_columnIndexOfLastMessageSenderName);
          }
          final Integer _tmpLastMessageReadCount;
          if (_stmt.isNull(_columnIndexOfLastMessageReadCount)) {
            _tmpLastMessageReadCount = null;
          } else {
            _tmpLastMessageReadCount = (int) (_stmt.getLong(_columnIndexOfLastMessageReadCount));
          }
          // Arguments must follow the entity constructor's parameter order, which here matches the
          // table's column order.
          _item = new ChatSummaryEntity(_tmpOwnerUserId,_tmpGroupId,_tmpName,_tmpAvatar,_tmpRole,_tmpIsDm,_tmpType,_tmpUnread,_tmpPinnedAt,_tmpMutedAt,_tmpPeerId,_tmpPeerUsername,_tmpPeerAvatar,_tmpPeerEmail,_tmpLastMessageId,_tmpLastMessageContent,_tmpLastMessageCreatedAt,_tmpLastMessageSenderId,_tmpLastMessageSenderName,_tmpLastMessageReadCount);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even if reading a row throws partway through
        // the loop.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clearAll(final int ownerUserId, final Continuation<? super Unit> $completion) {
    // Removes every cached summary for one owner; an owner with no rows leaves the table
    // unchanged.
    final String _sql = "DELETE FROM chat_summaries WHERE ownerUserId = ?";
    // Writable and inside a transaction, as in insertAll.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, ownerUserId);
        // One step runs the DELETE; it returns no rows, so the result is not checked.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Empty because every column maps to text or an integer directly, so no type converters are
  // needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
