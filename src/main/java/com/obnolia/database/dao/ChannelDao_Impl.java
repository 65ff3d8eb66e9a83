/*
 * Reads and writes rows of the channels table as ChannelEntity objects through Room. Writes either
 * bind a whole entity through an adapter or bind a few arguments to a reusable shared statement,
 * and each one runs inside a transaction that the method begins and ends itself. Plain reads bind
 * their arguments to a pooled query, walk the cursor and copy each column into a new
 * ChannelEntity, returning a list, a single entity or null. The Paged variants give the same bound
 * query to a LimitOffsetPagingSource, which runs it in windows and is invalidated when the
 * channels table changes. Booleans are stored as 0/1 integers, and nullable columns are tested
 * with isNull before reading so that SQL NULL comes back as Java null.
 */
package com.obnolia.database.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.paging.PagingSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetPagingSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obnolia.database.entities.ChannelEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements ChannelDao over one RoomDatabase. An instance holds no row data, only the adapters
 * and shared statements built in the constructor, so the same instance serves repeated calls; the
 * shared statements are handed out one caller at a time through acquire and release.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChannelDao_Impl implements ChannelDao {
  // Database that every method below runs on. Its beginTransaction and query paths also apply
  // Room's thread check, so these blocking methods throw on the main thread unless the database
  // was built to allow main-thread queries.
  private final RoomDatabase __db;

  // Shared by insert and insertAll. Its createQuery column list and its bind indexes must change
  // together, because the placeholders are filled purely by position.
  private final EntityInsertionAdapter<ChannelEntity> __insertionAdapterOfChannelEntity;

  // Used only by delete, and it binds nothing but the entity's id, so the other fields of the
  // entity passed in do not affect which row is removed.
  private final EntityDeletionOrUpdateAdapter<ChannelEntity> __deletionAdapterOfChannelEntity;

  // Used only by update. It rewrites all twenty columns of the row whose id matches the entity's
  // id.
  private final EntityDeletionOrUpdateAdapter<ChannelEntity> __updateAdapterOfChannelEntity;

  // The shared statements below each wrap one fixed SQL string. A statement is compiled when first
  // acquired and then reused while no other caller holds it, which saves re-preparing the SQL on
  // every call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByCategory;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFavoriteStatus;

  // Unlike the other shared statements, this one changes a value relative to its current contents
  // instead of setting it outright.
  private final SharedSQLiteStatement __preparedStmtOfIncrementPlayCount;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  // Only creates the adapter and statement holders around the given database. No SQL is prepared
  // here; each holder prepares its statement the first time a method acquires it.
  public ChannelDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChannelEntity = new EntityInsertionAdapter<ChannelEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Placeholders are filled by position, so the bind indexes in bind() must follow this
        // column list exactly, from 1 for id through 20 for updated_at. nullif(?, 0) sends NULL
        // instead of 0, so an entity whose id is still 0 is inserted without an explicit id. OR
        // REPLACE means a row that clashes on a unique key is deleted and the new one inserted in
        // its place. For example, inserting an entity with id 42 when row 42 exists overwrites it
        // instead of failing.
        return "INSERT OR REPLACE INTO `channels` (`id`,`stream_id`,`name`,`stream_url`,`stream_type`,`category_id`,`tvg_id`,`tvg_logo`,`group_title`,`epg_channel_id`,`stream_icon`,`added`,`is_adult`,`custom_sid`,`direct_source`,`is_favorite`,`play_count`,`last_played_at`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ChannelEntity entity) {
        // id is a primitive long, so it is always bound. The value 0 is the one the nullif above
        // turns into NULL.
        statement.bindLong(1, entity.id);
        // Each nullable String is bound as SQL NULL when it is null, because bindString does not
        // accept a null argument.
        if (entity.streamId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.streamId);
        }
        if (entity.name == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.name);
        }
        if (entity.streamUrl == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.streamUrl);
        }
        if (entity.streamType == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.streamType);
        }
        // categoryId is a primitive, so an unset category is stored as 0 and not as NULL.
        // deleteByCategory and the category queries compare this column directly.
        statement.bindLong(6, entity.categoryId);
        if (entity.tvgId == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.tvgId);
        }
        if (entity.tvgLogo == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.tvgLogo);
        }
        if (entity.groupTitle == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.groupTitle);
        }
        if (entity.epgChannelId == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.epgChannelId);
        }
        if (entity.streamIcon == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.streamIcon);
        }
        if (entity.added == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.added);
        }
        // isAdult is an int stored as given, with no clamping to 0 or 1.
        statement.bindLong(13, entity.isAdult);
        if (entity.customSid == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.customSid);
        }
        if (entity.directSource == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.directSource);
        }
        final int _tmp;
        // true is stored as 1 and false as 0. The favourite queries filter on is_favorite = 1, so
        // this mapping is what makes a row count as a favourite.
        _tmp = entity.isFavorite ? 1 : 0;
        statement.bindLong(16, _tmp);
        statement.bindLong(17, entity.playCount);
        // lastPlayedAt is a boxed Long. Null is stored as SQL NULL, which the DESC orderings on
        // last_played_at place after every timestamp.
        if (entity.lastPlayedAt == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.lastPlayedAt);
        }
        // Both timestamps are primitives and always bound. deleteOlderThan selects rows by
        // updated_at, so whatever value the caller puts in updatedAt decides when the row can be
        // purged.
        statement.bindLong(19, entity.createdAt);
        statement.bindLong(20, entity.updatedAt);
      }
    };
    this.__deletionAdapterOfChannelEntity = new EntityDeletionOrUpdateAdapter<ChannelEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Matches on id alone. An entity whose id matches no row deletes nothing, and no error is
        // raised.
        return "DELETE FROM `channels` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ChannelEntity entity) {
        statement.bindLong(1, entity.id);
      }
    };
    this.__updateAdapterOfChannelEntity = new EntityDeletionOrUpdateAdapter<ChannelEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Finds the row by the id in the WHERE clause and rewrites every column. If no row has
        // that id, nothing changes and nothing is inserted. OR ABORT makes a constraint violation
        // abort this statement and throw, and update() then rolls its transaction back.
        return "UPDATE OR ABORT `channels` SET `id` = ?,`stream_id` = ?,`name` = ?,`stream_url` = ?,`stream_type` = ?,`category_id` = ?,`tvg_id` = ?,`tvg_logo` = ?,`group_title` = ?,`epg_channel_id` = ?,`stream_icon` = ?,`added` = ?,`is_adult` = ?,`custom_sid` = ?,`direct_source` = ?,`is_favorite` = ?,`play_count` = ?,`last_played_at` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ChannelEntity entity) {
        // Index 1 sets id to the value it already has. The row is located through index 21, and
        // both come from entity.id, so this adapter never changes a row's key.
        statement.bindLong(1, entity.id);
        if (entity.streamId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.streamId);
        }
        if (entity.name == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.name);
        }
        if (entity.streamUrl == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.streamUrl);
        }
        if (entity.streamType == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.streamType);
        }
        statement.bindLong(6, entity.categoryId);
        if (entity.tvgId == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.tvgId);
        }
        if (entity.tvgLogo == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.tvgLogo);
        }
        if (entity.groupTitle == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.groupTitle);
        }
        if (entity.epgChannelId == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.epgChannelId);
        }
        if (entity.streamIcon == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.streamIcon);
        }
        if (entity.added == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.added);
        }
        statement.bindLong(13, entity.isAdult);
        if (entity.customSid == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.customSid);
        }
        if (entity.directSource == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.directSource);
        }
        final int _tmp;
        _tmp = entity.isFavorite ? 1 : 0;
        statement.bindLong(16, _tmp);
        statement.bindLong(17, entity.playCount);
        if (entity.lastPlayedAt == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.lastPlayedAt);
        }
        statement.bindLong(19, entity.createdAt);
        statement.bindLong(20, entity.updatedAt);
        // The WHERE id placeholder is last, after the twenty SET values, so it is index 21.
        statement.bindLong(21, entity.id);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no WHERE clause, so every row in the table is removed.
        final String _query = "DELETE FROM channels";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByCategory = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Rows whose category_id is NULL never satisfy this equality and so are never deleted by
        // it.
        final String _query = "DELETE FROM channels WHERE category_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFavoriteStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Three placeholders, which updateFavoriteStatus fills in the order flag, timestamp, id.
        final String _query = "UPDATE channels SET is_favorite = ?, updated_at = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfIncrementPlayCount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // play_count + 1 is evaluated inside SQLite, so the count is not read into Java first. For
        // example, two calls on a row with count 4 leave it at 6.
        final String _query = "UPDATE channels SET play_count = play_count + 1, last_played_at = ?, updated_at = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Strict less-than: a row whose updated_at equals the cutoff is kept.
        final String _query = "DELETE FROM channels WHERE updated_at < ?";
        return _query;
      }
    };
  }

  // Returns the rowid that SQLite reports for the inserted row. For an entity with id 0 this is
  // the newly assigned key; when OR REPLACE overwrote an existing row, it is the rowid of the
  // replacement row.
  @Override
  public long insert(final ChannelEntity channel) {
    // Room throws here if this blocking call is made while a suspending transaction is active.
    // That stops the blocking call from running outside the transaction the caller believes it is
    // in.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfChannelEntity.insertAndReturnId(channel);
      // Reached only if the insert did not throw. If it did throw, this line is skipped and
      // endTransaction in the finally block rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Commits or rolls back. Once no outer transaction remains, Room also checks which tables
      // changed, which is how observers such as the paged sources below learn that channels was
      // written.
      __db.endTransaction();
    }
  }

  // Inserts the whole list in one transaction, so if any row fails, none of the rows stay. The
  // returned ids are in the same order as the input, and an empty list gives an empty result. If
  // two entities share a non-zero id, the later one replaces the earlier, because of OR REPLACE.
  @Override
  public List<Long> insertAll(final List<ChannelEntity> channels) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final List<Long> _result = __insertionAdapterOfChannelEntity.insertAndReturnIdsList(channels);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The transaction wraps a single delete so that a failure rolls back and the change is reported
  // to table observers when the transaction ends.
  @Override
  public void delete(final ChannelEntity channel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows affected, but that number is dropped here, so callers
      // cannot tell whether a row was actually removed.
      __deletionAdapterOfChannelEntity.handle(channel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites the stored row with the entity's values. A missing row is not created, and a
  // constraint failure throws and rolls back.
  @Override
  public void update(final ChannelEntity channel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfChannelEntity.handle(channel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the cached compiled statement, or a fresh one if another caller currently
    // holds it. The outer finally block must return it through release even when the transaction
    // throws, so that later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // Runs the delete inside the transaction opened just above. The inner finally ends the
        // transaction before the outer finally releases the statement, so the statement stays held
        // until the transaction is done.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Returns the statement to its holder. It must not be used after this point.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Removes every row whose category_id equals the argument. A category with no rows makes this a
  // no-op.
  @Override
  public void deleteByCategory(final long categoryId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByCategory.acquire();
    int _argIndex = 1;
    // The argument is bound before the transaction starts. The binding stays on the acquired
    // statement until it is released.
    _stmt.bindLong(_argIndex, categoryId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByCategory.release(_stmt);
    }
  }

  // Sets the flag and stamps updated_at with the caller's timestamp in one statement. If channelId
  // matches no row, nothing changes and nothing is reported back.
  @Override
  public void updateFavoriteStatus(final long channelId, final boolean isFavorite,
      final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFavoriteStatus.acquire();
    int _argIndex = 1;
    // Uses the same 1/0 encoding as the insert adapter, so rows changed here match the is_favorite
    // = 1 filters.
    final int _tmp = isFavorite ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, timestamp);
    _argIndex = 3;
    // The id goes last because the WHERE placeholder comes after the two SET values in the SQL.
    _stmt.bindLong(_argIndex, channelId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateFavoriteStatus.release(_stmt);
    }
  }

  // Adds one to the play count and sets last_played_at and updated_at to the same timestamp. For
  // example, a call with 5000 on a row with count 2 leaves count 3, last_played_at 5000 and
  // updated_at 5000. An unknown id changes nothing.
  @Override
  public void incrementPlayCount(final long channelId, final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementPlayCount.acquire();
    int _argIndex = 1;
    // The first two placeholders are last_played_at and updated_at, so the same value is bound
    // twice.
    _stmt.bindLong(_argIndex, timestamp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, timestamp);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, channelId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfIncrementPlayCount.release(_stmt);
    }
  }

  // Purges rows last stamped before the cutoff. With a cutoff of 1000, a row with updated_at 999
  // is deleted and one with 1000 is kept.
  @Override
  public void deleteOlderThan(final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, timestamp);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOlderThan.release(_stmt);
    }
  }

  // Returns every channel in the category, sorted by name ascending; SQLite puts NULL names first
  // in ascending order. An empty category gives an empty list, never null.
  @Override
  public List<ChannelEntity> getChannelsByCategory(final long categoryId) {
    final String _sql = "SELECT * FROM channels WHERE category_id = ? ORDER BY name ASC";
    // Takes a query object from Room's pool, sized for one argument. It is returned to the pool in
    // the finally block, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, categoryId);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is read directly instead of being copied into memory first, and null
    // means the query has no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, so the mapping below does not depend on the
      // column order of SELECT *. A missing column throws an IllegalArgumentException before any
      // row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_url");
      final int _cursorIndexOfStreamType = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_type");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvg_id");
      final int _cursorIndexOfTvgLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "tvg_logo");
      final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "group_title");
      final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
      final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfIsAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
      final int _cursorIndexOfCustomSid = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_sid");
      final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(_cursor, "play_count");
      final int _cursorIndexOfLastPlayedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_played_at");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      // Pre-sizes the list to the number of result rows, so adding the rows never makes it grow.
      final List<ChannelEntity> _result = new ArrayList<ChannelEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChannelEntity _item;
        _item = new ChannelEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // Each nullable text column is checked first so that SQL NULL becomes null in the entity.
        // The same pattern is repeated for every String field below.
        if (_cursor.isNull(_cursorIndexOfStreamId)) {
          _item.streamId = null;
        } else {
          _item.streamId = _cursor.getString(_cursorIndexOfStreamId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
          _item.streamUrl = null;
        } else {
          _item.streamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
        }
        if (_cursor.isNull(_cursorIndexOfStreamType)) {
          _item.streamType = null;
        } else {
          _item.streamType = _cursor.getString(_cursorIndexOfStreamType);
        }
        _item.categoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTvgId)) {
          _item.tvgId = null;
        } else {
          _item.tvgId = _cursor.getString(_cursorIndexOfTvgId);
        }
        if (_cursor.isNull(_cursorIndexOfTvgLogo)) {
          _item.tvgLogo = null;
        } else {
          _item.tvgLogo = _cursor.getString(_cursorIndexOfTvgLogo);
        }
        if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
          _item.groupTitle = null;
        } else {
          _item.groupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
        }
        if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
          _item.epgChannelId = null;
        } else {
          _item.epgChannelId = _cursor.getString(_cursorIndexOfEpgChannelId);
        }
        if (_cursor.isNull(_cursorIndexOfStreamIcon)) {
          _item.streamIcon = null;
        } else {
          _item.streamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
        }
        if (_cursor.isNull(_cursorIndexOfAdded)) {
          _item.added = null;
        } else {
          _item.added = _cursor.getString(_cursorIndexOfAdded);
        }
        // Read without an isNull check, so a NULL in is_adult would come back as 0.
        _item.isAdult = _cursor.getInt(_cursorIndexOfIsAdult);
        if (_cursor.isNull(_cursorIndexOfCustomSid)) {
          _item.customSid = null;
        } else {
          _item.customSid = _cursor.getString(_cursorIndexOfCustomSid);
        }
        if (_cursor.isNull(_cursorIndexOfDirectSource)) {
          _item.directSource = null;
        } else {
          _item.directSource = _cursor.getString(_cursorIndexOfDirectSource);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
        // Any non-zero value reads as true. For example, a stored 2 becomes true here, even though
        // only 1 matches the favourite filters.
        _item.isFavorite = _tmp != 0;
        _item.playCount = _cursor.getInt(_cursorIndexOfPlayCount);
        // Checked first so that a NULL stays null in the entity instead of being read as 0.
        if (_cursor.isNull(_cursorIndexOfLastPlayedAt)) {
          _item.lastPlayedAt = null;
        } else {
          _item.lastPlayedAt = _cursor.getLong(_cursorIndexOfLastPlayedAt);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor before the query object goes back to the pool. The query object must not
      // be touched after release.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns a PagingSource over the same query and order as getChannelsByCategory. No SQL runs
  // until Paging asks for a page; the source then runs the query in LIMIT/OFFSET windows.
  @Override
  @NonNull
  public PagingSource<Integer, ChannelEntity> getChannelsByCategoryPaged(final long categoryId) {
    final String _sql = "SELECT * FROM channels WHERE category_id = ? ORDER BY name ASC";
    // This query object is not released here, because the paging source keeps it and runs it for
    // each page it loads.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, categoryId);
    // Passing "channels" registers the source with Room's change tracking. After any committed
    // write to that table, the source is invalidated and Paging must create a new one, which means
    // calling this method again.
    return new LimitOffsetPagingSource<ChannelEntity>(_statement, __db, "channels") {
      @NonNull
      @Override
      protected List<ChannelEntity> convertRows(@NonNull final Cursor cursor) {
        // Looked up again for each page, because each page arrives in a new cursor.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(cursor, "stream_id");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
        final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(cursor, "stream_url");
        final int _cursorIndexOfStreamType = CursorUtil.getColumnIndexOrThrow(cursor, "stream_type");
        final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(cursor, "category_id");
        final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(cursor, "tvg_id");
        final int _cursorIndexOfTvgLogo = CursorUtil.getColumnIndexOrThrow(cursor, "tvg_logo");
        final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(cursor, "group_title");
        final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(cursor, "epg_channel_id");
        final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(cursor, "stream_icon");
        final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(cursor, "added");
        final int _cursorIndexOfIsAdult = CursorUtil.getColumnIndexOrThrow(cursor, "is_adult");
        final int _cursorIndexOfCustomSid = CursorUtil.getColumnIndexOrThrow(cursor, "custom_sid");
        final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(cursor, "direct_source");
        final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(cursor, "is_favorite");
        final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(cursor, "play_count");
        final int _cursorIndexOfLastPlayedAt = CursorUtil.getColumnIndexOrThrow(cursor, "last_played_at");
        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
        final List<ChannelEntity> _result = new ArrayList<ChannelEntity>(cursor.getCount());
        while (cursor.moveToNext()) {
          final ChannelEntity _item;
          _item = new ChannelEntity();
          _item.id = cursor.getLong(_cursorIndexOfId);
          if (cursor.isNull(_cursorIndexOfStreamId)) {
            _item.streamId = null;
          } else {
            _item.streamId = cursor.getString(_cursorIndexOfStreamId);
          }
          if (cursor.isNull(_cursorIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = cursor.getString(_cursorIndexOfName);
          }
          if (cursor.isNull(_cursorIndexOfStreamUrl)) {
            _item.streamUrl = null;
          } else {
            _item.streamUrl = cursor.getString(_cursorIndexOfStreamUrl);
          }
          if (cursor.isNull(_cursorIndexOfStreamType)) {
            _item.streamType = null;
          } else {
            _item.streamType = cursor.getString(_cursorIndexOfStreamType);
          }
          _item.categoryId = cursor.getLong(_cursorIndexOfCategoryId);
          if (cursor.isNull(_cursorIndexOfTvgId)) {
            _item.tvgId = null;
          } else {
            _item.tvgId = cursor.getString(_cursorIndexOfTvgId);
          }
          if (cursor.isNull(_cursorIndexOfTvgLogo)) {
            _item.tvgLogo = null;
          } else {
            _item.tvgLogo = cursor.getString(_cursorIndexOfTvgLogo);
          }
          if (cursor.isNull(_cursorIndexOfGroupTitle)) {
            _item.groupTitle = null;
          } else {
            _item.groupTitle = cursor.getString(_cursorIndexOfGroupTitle);
          }
          if (cursor.isNull(_cursorIndexOfEpgChannelId)) {
            _item.epgChannelId = null;
          } else {
            _item.epgChannelId = cursor.getString(_cursorIndexOfEpgChannelId);
          }
          if (cursor.isNull(_cursorIndexOfStreamIcon)) {
            _item.streamIcon = null;
          } else {
            _item.streamIcon = cursor.getString(_cursorIndexOfStreamIcon);
          }
          if (cursor.isNull(_cursorIndexOfAdded)) {
            _item.added = null;
          } else {
            _item.added = cursor.getString(_cursorIndexOfAdded);
          }
          _item.isAdult = cursor.getInt(_cursorIndexOfIsAdult);
          if (cursor.isNull(_cursorIndexOfCustomSid)) {
            _item.customSid = null;
          } else {
            _item.customSid = cursor.getString(_cursorIndexOfCustomSid);
          }
          if (cursor.isNull(_cursorIndexOfDirectSource)) {
            _item.directSource = null;
          } else {
            _item.directSource = cursor.getString(_cursorIndexOfDirectSource);
          }
          final int _tmp;
          _tmp = cursor.getInt(_cursorIndexOfIsFavorite);
          // Same rule as the plain read: any non-zero stored value becomes true.
          _item.isFavorite = _tmp != 0;
          _item.playCount = cursor.getInt(_cursorIndexOfPlayCount);
          // A NULL last_played_at stays null in the entity here as well.
          if (cursor.isNull(_cursorIndexOfLastPlayedAt)) {
            _item.lastPlayedAt = null;
          } else {
            _item.lastPlayedAt = cursor.getLong(_cursorIndexOfLastPlayedAt);
          }
          _item.createdAt = cursor.getLong(_cursorIndexOfCreatedAt);
          _item.updatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
          _result.add(_item);
        }
        return _result;
      }
    };
  }

  // Returns only rows whose is_favorite is exactly 1, most recently played first. SQLite treats
  // NULL as smaller than any value, so favourites with no last_played_at come after all
  // timestamped ones.
  @Override
  public List<ChannelEntity> getFavoriteChannels() {
    final String _sql = "SELECT * FROM channels WHERE is_favorite = 1 ORDER BY last_played_at DESC";
    // No placeholders in this SQL, so the query object is acquired with zero arguments and nothing
    // is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Same direct, uncancellable cursor as the other reads.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_url");
      final int _cursorIndexOfStreamType = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_type");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvg_id");
      final int _cursorIndexOfTvgLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "tvg_logo");
      final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "group_title");
      final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
      final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfIsAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
      final int _cursorIndexOfCustomSid = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_sid");
      final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(_cursor, "play_count");
      final int _cursorIndexOfLastPlayedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_played_at");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      // Yields an empty list when no row is marked as a favourite.
      final List<ChannelEntity> _result = new ArrayList<ChannelEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChannelEntity _item;
        _item = new ChannelEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfStreamId)) {
          _item.streamId = null;
        } else {
          _item.streamId = _cursor.getString(_cursorIndexOfStreamId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
          _item.streamUrl = null;
        } else {
          _item.streamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
        }
        if (_cursor.isNull(_cursorIndexOfStreamType)) {
          _item.streamType = null;
        } else {
          _item.streamType = _cursor.getString(_cursorIndexOfStreamType);
        }
        _item.categoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTvgId)) {
          _item.tvgId = null;
        } else {
          _item.tvgId = _cursor.getString(_cursorIndexOfTvgId);
        }
        if (_cursor.isNull(_cursorIndexOfTvgLogo)) {
          _item.tvgLogo = null;
        } else {
          _item.tvgLogo = _cursor.getString(_cursorIndexOfTvgLogo);
        }
        if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
          _item.groupTitle = null;
        } else {
          _item.groupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
        }
        if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
          _item.epgChannelId = null;
        } else {
          _item.epgChannelId = _cursor.getString(_cursorIndexOfEpgChannelId);
        }
        if (_cursor.isNull(_cursorIndexOfStreamIcon)) {
          _item.streamIcon = null;
        } else {
          _item.streamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
        }
        if (_cursor.isNull(_cursorIndexOfAdded)) {
          _item.added = null;
        } else {
          _item.added = _cursor.getString(_cursorIndexOfAdded);
        }
        _item.isAdult = _cursor.getInt(_cursorIndexOfIsAdult);
        if (_cursor.isNull(_cursorIndexOfCustomSid)) {
          _item.customSid = null;
        } else {
          _item.customSid = _cursor.getString(_cursorIndexOfCustomSid);
        }
        if (_cursor.isNull(_cursorIndexOfDirectSource)) {
          _item.directSource = null;
        } else {
          _item.directSource = _cursor.getString(_cursorIndexOfDirectSource);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
        _item.isFavorite = _tmp != 0;
        _item.playCount = _cursor.getInt(_cursorIndexOfPlayCount);
        if (_cursor.isNull(_cursorIndexOfLastPlayedAt)) {
          _item.lastPlayedAt = null;
        } else {
          _item.lastPlayedAt = _cursor.getLong(_cursorIndexOfLastPlayedAt);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and then returns the query object to the pool, in the same order as the
      // other reads.
      _cursor.close();
      _statement.release();
    }
  }

  // Paged form of getFavoriteChannels, with the same filter and ordering. Marking or unmarking a
  // favourite writes the channels table, so it invalidates this source.
  @Override
  @NonNull
  public PagingSource<Integer, ChannelEntity> getFavoriteChannelsPaged() {
    final String _sql = "SELECT * FROM channels WHERE is_favorite = 1 ORDER BY last_played_at DESC";
    // The query has no arguments, so the paging source only adds its own window limits when it
    // runs it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new LimitOffsetPagingSource<ChannelEntity>(_statement, __db, "channels") {
      @NonNull
      @Override
      protected List<ChannelEntity> convertRows(@NonNull final Cursor cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(cursor, "stream_id");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
        final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(cursor, "stream_url");
        final int _cursorIndexOfStreamType = CursorUtil.getColumnIndexOrThrow(cursor, "stream_type");
        final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(cursor, "category_id");
        final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(cursor, "tvg_id");
        final int _cursorIndexOfTvgLogo = CursorUtil.getColumnIndexOrThrow(cursor, "tvg_logo");
        final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(cursor, "group_title");
        final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(cursor, "epg_channel_id");
        final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(cursor, "stream_icon");
        final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(cursor, "added");
        final int _cursorIndexOfIsAdult = CursorUtil.getColumnIndexOrThrow(cursor, "is_adult");
        final int _cursorIndexOfCustomSid = CursorUtil.getColumnIndexOrThrow(cursor, "custom_sid");
        final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(cursor, "direct_source");
        final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(cursor, "is_favorite");
        final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(cursor, "play_count");
        final int _cursorIndexOfLastPlayedAt = CursorUtil.getColumnIndexOrThrow(cursor, "last_played_at");
        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
        final List<ChannelEntity> _result = new ArrayList<ChannelEntity>(cursor.getCount());
        while (cursor.moveToNext()) {
          final ChannelEntity _item;
          _item = new ChannelEntity();
          _item.id = cursor.getLong(_cursorIndexOfId);
          if (cursor.isNull(_cursorIndexOfStreamId)) {
            _item.streamId = null;
          } else {
            _item.streamId = cursor.getString(_cursorIndexOfStreamId);
          }
          if (cursor.isNull(_cursorIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = cursor.getString(_cursorIndexOfName);
          }
          if (cursor.isNull(_cursorIndexOfStreamUrl)) {
            _item.streamUrl = null;
          } else {
            _item.streamUrl = cursor.getString(_cursorIndexOfStreamUrl);
          }
          if (cursor.isNull(_cursorIndexOfStreamType)) {
            _item.streamType = null;
          } else {
            _item.streamType = cursor.getString(_cursorIndexOfStreamType);
          }
          _item.categoryId = cursor.getLong(_cursorIndexOfCategoryId);
          if (cursor.isNull(_cursorIndexOfTvgId)) {
            _item.tvgId = null;
          } else {
            _item.tvgId = cursor.getString(_cursorIndexOfTvgId);
          }
          if (cursor.isNull(_cursorIndexOfTvgLogo)) {
            _item.tvgLogo = null;
          } else {
            _item.tvgLogo = cursor.getString(_cursorIndexOfTvgLogo);
          }
          if (cursor.isNull(_cursorIndexOfGroupTitle)) {
            _item.groupTitle = null;
          } else {
            _item.groupTitle = cursor.getString(_cursorIndexOfGroupTitle);
          }
          if (cursor.isNull(_cursorIndexOfEpgChannelId)) {
            _item.epgChannelId = null;
          } else {
            _item.epgChannelId = cursor.getString(_cursorIndexOfEpgChannelId);
          }
          if (cursor.isNull(_cursorIndexOfStreamIcon)) {
            _item.streamIcon = null;
          } else {
            _item.streamIcon = cursor.getString(_cursorIndexOfStreamIcon);
          }
          if (cursor.isNull(_cursorIndexOfAdded)) {
            _item.added = null;
          } else {
            _item.added = cursor.getString(_cursorIndexOfAdded);
          }
          _item.isAdult = cursor.getInt(_cursorIndexOfIsAdult);
          if (cursor.isNull(_cursorIndexOfCustomSid)) {
            _item.customSid = null;
          } else {
            _item.customSid = cursor.getString(_cursorIndexOfCustomSid);
          }
          if (cursor.isNull(_cursorIndexOfDirectSource)) {
            _item.directSource = null;
          } else {
            _item.directSource = cursor.getString(_cursorIndexOfDirectSource);
          }
          final int _tmp;
          _tmp = cursor.getInt(_cursorIndexOfIsFavorite);
          _item.isFavorite = _tmp != 0;
          _item.playCount = cursor.getInt(_cursorIndexOfPlayCount);
          if (cursor.isNull(_cursorIndexOfLastPlayedAt)) {
            _item.lastPlayedAt = null;
          } else {
            _item.lastPlayedAt = cursor.getLong(_cursorIndexOfLastPlayedAt);
          }
          _item.createdAt = cursor.getLong(_cursorIndexOfCreatedAt);
          _item.updatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
          _result.add(_item);
        }
        return _result;
      }
    };
  }

  // Returns up to limit channels, ordered by last_played_at newest first. Rows with NULL
  // last_played_at sort last but are not excluded, so they fill any remaining slots. For example,
  // with 3 timestamped rows and limit 5, the result is those 3 newest first and then 2 unplayed
  // rows. SQLite treats a negative LIMIT as no limit, and LIMIT 0 gives an empty list.
  @Override
  public List<ChannelEntity> getRecentChannels(final int limit) {
    final String _sql = "SELECT * FROM channels ORDER BY last_played_at DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int limit is widened to a long for binding. The value is passed through without checks.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_url");
      final int _cursorIndexOfStreamType = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_type");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvg_id");
      final int _cursorIndexOfTvgLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "tvg_logo");
      final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "group_title");
      final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
      final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfIsAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
      final int _cursorIndexOfCustomSid = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_sid");
      final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(_cursor, "play_count");
      final int _cursorIndexOfLastPlayedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_played_at");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final List<ChannelEntity> _result = new ArrayList<ChannelEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChannelEntity _item;
        _item = new ChannelEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfStreamId)) {
          _item.streamId = null;
        } else {
          _item.streamId = _cursor.getString(_cursorIndexOfStreamId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
          _item.streamUrl = null;
        } else {
          _item.streamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
        }
        if (_cursor.isNull(_cursorIndexOfStreamType)) {
          _item.streamType = null;
        } else {
          _item.streamType = _cursor.getString(_cursorIndexOfStreamType);
        }
        _item.categoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTvgId)) {
          _item.tvgId = null;
        } else {
          _item.tvgId = _cursor.getString(_cursorIndexOfTvgId);
        }
        if (_cursor.isNull(_cursorIndexOfTvgLogo)) {
          _item.tvgLogo = null;
        } else {
          _item.tvgLogo = _cursor.getString(_cursorIndexOfTvgLogo);
        }
        if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
          _item.groupTitle = null;
        } else {
          _item.groupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
        }
        if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
          _item.epgChannelId = null;
        } else {
          _item.epgChannelId = _cursor.getString(_cursorIndexOfEpgChannelId);
        }
        if (_cursor.isNull(_cursorIndexOfStreamIcon)) {
          _item.streamIcon = null;
        } else {
          _item.streamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
        }
        if (_cursor.isNull(_cursorIndexOfAdded)) {
          _item.added = null;
        } else {
          _item.added = _cursor.getString(_cursorIndexOfAdded);
        }
        _item.isAdult = _cursor.getInt(_cursorIndexOfIsAdult);
        if (_cursor.isNull(_cursorIndexOfCustomSid)) {
          _item.customSid = null;
        } else {
          _item.customSid = _cursor.getString(_cursorIndexOfCustomSid);
        }
        if (_cursor.isNull(_cursorIndexOfDirectSource)) {
          _item.directSource = null;
        } else {
          _item.directSource = _cursor.getString(_cursorIndexOfDirectSource);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
        _item.isFavorite = _tmp != 0;
        _item.playCount = _cursor.getInt(_cursorIndexOfPlayCount);
        if (_cursor.isNull(_cursorIndexOfLastPlayedAt)) {
          _item.lastPlayedAt = null;
        } else {
          _item.lastPlayedAt = _cursor.getLong(_cursorIndexOfLastPlayedAt);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one channel by stream_id, returning null when none matches. The query has no ORDER
  // BY, so if several rows share the stream_id, which one comes back is not fixed.
  @Override
  public ChannelEntity getChannelByStreamId(final String streamId) {
    final String _sql = "SELECT * FROM channels WHERE stream_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null stream id is bound as NULL. In SQL, stream_id = NULL is never true, so a null
    // argument always yields a null result.
    if (streamId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, streamId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_url");
      final int _cursorIndexOfStreamType = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_type");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvg_id");
      final int _cursorIndexOfTvgLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "tvg_logo");
      final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "group_title");
      final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
      final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfIsAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
      final int _cursorIndexOfCustomSid = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_sid");
      final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(_cursor, "play_count");
      final int _cursorIndexOfLastPlayedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_played_at");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final ChannelEntity _result;
      // moveToFirst returns false on an empty result, which is the case that makes the method
      // return null. LIMIT 1 means there is at most one row to read.
      if (_cursor.moveToFirst()) {
        _result = new ChannelEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfStreamId)) {
          _result.streamId = null;
        } else {
          _result.streamId = _cursor.getString(_cursorIndexOfStreamId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
          _result.streamUrl = null;
        } else {
          _result.streamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
        }
        if (_cursor.isNull(_cursorIndexOfStreamType)) {
          _result.streamType = null;
        } else {
          _result.streamType = _cursor.getString(_cursorIndexOfStreamType);
        }
        _result.categoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTvgId)) {
          _result.tvgId = null;
        } else {
          _result.tvgId = _cursor.getString(_cursorIndexOfTvgId);
        }
        if (_cursor.isNull(_cursorIndexOfTvgLogo)) {
          _result.tvgLogo = null;
        } else {
          _result.tvgLogo = _cursor.getString(_cursorIndexOfTvgLogo);
        }
        if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
          _result.groupTitle = null;
        } else {
          _result.groupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
        }
        if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
          _result.epgChannelId = null;
        } else {
          _result.epgChannelId = _cursor.getString(_cursorIndexOfEpgChannelId);
        }
        if (_cursor.isNull(_cursorIndexOfStreamIcon)) {
          _result.streamIcon = null;
        } else {
          _result.streamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
        }
        if (_cursor.isNull(_cursorIndexOfAdded)) {
          _result.added = null;
        } else {
          _result.added = _cursor.getString(_cursorIndexOfAdded);
        }
        _result.isAdult = _cursor.getInt(_cursorIndexOfIsAdult);
        if (_cursor.isNull(_cursorIndexOfCustomSid)) {
          _result.customSid = null;
        } else {
          _result.customSid = _cursor.getString(_cursorIndexOfCustomSid);
        }
        if (_cursor.isNull(_cursorIndexOfDirectSource)) {
          _result.directSource = null;
        } else {
          _result.directSource = _cursor.getString(_cursorIndexOfDirectSource);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
        _result.isFavorite = _tmp != 0;
        _result.playCount = _cursor.getInt(_cursorIndexOfPlayCount);
        if (_cursor.isNull(_cursorIndexOfLastPlayedAt)) {
          _result.lastPlayedAt = null;
        } else {
          _result.lastPlayedAt = _cursor.getLong(_cursorIndexOfLastPlayedAt);
        }
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
      } else {
        _result = null;
      }
      // null means no matching row. Callers need to check for it before using the entity.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Fetches the single row with this id, or null when there is none. The column mapping is the
  // same as getChannelByStreamId.
  @Override
  public ChannelEntity getChannelById(final long id) {
    final String _sql = "SELECT * FROM channels WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_url");
      final int _cursorIndexOfStreamType = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_type");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvg_id");
      final int _cursorIndexOfTvgLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "tvg_logo");
      final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "group_title");
      final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
      final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfIsAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
      final int _cursorIndexOfCustomSid = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_sid");
      final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(_cursor, "play_count");
      final int _cursorIndexOfLastPlayedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_played_at");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final ChannelEntity _result;
      // An empty cursor here means no row has this id, so the method returns null.
      if (_cursor.moveToFirst()) {
        _result = new ChannelEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfStreamId)) {
          _result.streamId = null;
        } else {
          _result.streamId = _cursor.getString(_cursorIndexOfStreamId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
          _result.streamUrl = null;
        } else {
          _result.streamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
        }
        if (_cursor.isNull(_cursorIndexOfStreamType)) {
          _result.streamType = null;
        } else {
          _result.streamType = _cursor.getString(_cursorIndexOfStreamType);
        }
        _result.categoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTvgId)) {
          _result.tvgId = null;
        } else {
          _result.tvgId = _cursor.getString(_cursorIndexOfTvgId);
        }
        if (_cursor.isNull(_cursorIndexOfTvgLogo)) {
          _result.tvgLogo = null;
        } else {
          _result.tvgLogo = _cursor.getString(_cursorIndexOfTvgLogo);
        }
        if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
          _result.groupTitle = null;
        } else {
          _result.groupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
        }
        if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
          _result.epgChannelId = null;
        } else {
          _result.epgChannelId = _cursor.getString(_cursorIndexOfEpgChannelId);
        }
        if (_cursor.isNull(_cursorIndexOfStreamIcon)) {
          _result.streamIcon = null;
        } else {
          _result.streamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
        }
        if (_cursor.isNull(_cursorIndexOfAdded)) {
          _result.added = null;
        } else {
          _result.added = _cursor.getString(_cursorIndexOfAdded);
        }
        _result.isAdult = _cursor.getInt(_cursorIndexOfIsAdult);
        if (_cursor.isNull(_cursorIndexOfCustomSid)) {
          _result.customSid = null;
        } else {
          _result.customSid = _cursor.getString(_cursorIndexOfCustomSid);
        }
        if (_cursor.isNull(_cursorIndexOfDirectSource)) {
          _result.directSource = null;
        } else {
          _result.directSource = _cursor.getString(_cursorIndexOfDirectSource);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
        _result.isFavorite = _tmp != 0;
        _result.playCount = _cursor.getInt(_cursorIndexOfPlayCount);
        if (_cursor.isNull(_cursorIndexOfLastPlayedAt)) {
          _result.lastPlayedAt = null;
        } else {
          _result.lastPlayedAt = _cursor.getLong(_cursorIndexOfLastPlayedAt);
        }
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
      } else {
        _result = null;
      }
      // null means the id was not found. A successful read returns a fully populated entity.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts the rows in a category without loading them. As with the category queries, rows whose
  // category_id is NULL are never counted.
  @Override
  public int getChannelCountByCategory(final long categoryId) {
    final String _sql = "SELECT COUNT(*) FROM channels WHERE category_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, categoryId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always produces one row, so the else branch below acts only as a fallback that
      // returns 0.
      if (_cursor.moveToFirst()) {
        // The count is the only column, so it is read by position 0 and not by name.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts rows whose is_favorite is exactly 1. This is the same filter as the favourites lists,
  // so the number matches the length of getFavoriteChannels.
  @Override
  public int getFavoriteCount() {
    final String _sql = "SELECT COUNT(*) FROM channels WHERE is_favorite = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds channels whose name contains the query text, sorted by name and capped at limit. The
  // wildcards are added inside SQL around the bound value, so the text is never spliced into the
  // statement. For example, "news" becomes the pattern %news%. SQLite's LIKE ignores case for
  // ASCII letters by default, so "NEWS" also matches "World News". Any % or _ typed by the user
  // also acts as a wildcard.
  @Override
  public List<ChannelEntity> searchChannels(final String query, final int limit) {
    final String _sql = "SELECT * FROM channels WHERE name LIKE '%' || ? || '%' ORDER BY name ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null query makes the concatenated pattern NULL, and LIKE against NULL matches nothing, so
    // the result is an empty list. An empty string instead gives %%, which matches every non-NULL
    // name.
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 2;
    // The limit fills the second placeholder. As in getRecentChannels, a negative value removes
    // the cap and 0 returns nothing.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_url");
      final int _cursorIndexOfStreamType = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_type");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvg_id");
      final int _cursorIndexOfTvgLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "tvg_logo");
      final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "group_title");
      final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_channel_id");
      final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "stream_icon");
      final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
      final int _cursorIndexOfIsAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
      final int _cursorIndexOfCustomSid = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_sid");
      final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(_cursor, "direct_source");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
      final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(_cursor, "play_count");
      final int _cursorIndexOfLastPlayedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_played_at");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      // Sized to the number of matching rows, which is at most the limit when the limit is
      // positive.
      final List<ChannelEntity> _result = new ArrayList<ChannelEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChannelEntity _item;
        _item = new ChannelEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfStreamId)) {
          _item.streamId = null;
        } else {
          _item.streamId = _cursor.getString(_cursorIndexOfStreamId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfStreamUrl)) {
          _item.streamUrl = null;
        } else {
          _item.streamUrl = _cursor.getString(_cursorIndexOfStreamUrl);
        }
        if (_cursor.isNull(_cursorIndexOfStreamType)) {
          _item.streamType = null;
        } else {
          _item.streamType = _cursor.getString(_cursorIndexOfStreamType);
        }
        _item.categoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        if (_cursor.isNull(_cursorIndexOfTvgId)) {
          _item.tvgId = null;
        } else {
          _item.tvgId = _cursor.getString(_cursorIndexOfTvgId);
        }
        if (_cursor.isNull(_cursorIndexOfTvgLogo)) {
          _item.tvgLogo = null;
        } else {
          _item.tvgLogo = _cursor.getString(_cursorIndexOfTvgLogo);
        }
        if (_cursor.isNull(_cursorIndexOfGroupTitle)) {
          _item.groupTitle = null;
        } else {
          _item.groupTitle = _cursor.getString(_cursorIndexOfGroupTitle);
        }
        if (_cursor.isNull(_cursorIndexOfEpgChannelId)) {
          _item.epgChannelId = null;
        } else {
          _item.epgChannelId = _cursor.getString(_cursorIndexOfEpgChannelId);
        }
        if (_cursor.isNull(_cursorIndexOfStreamIcon)) {
          _item.streamIcon = null;
        } else {
          _item.streamIcon = _cursor.getString(_cursorIndexOfStreamIcon);
        }
        if (_cursor.isNull(_cursorIndexOfAdded)) {
          _item.added = null;
        } else {
          _item.added = _cursor.getString(_cursorIndexOfAdded);
        }
        _item.isAdult = _cursor.getInt(_cursorIndexOfIsAdult);
        if (_cursor.isNull(_cursorIndexOfCustomSid)) {
          _item.customSid = null;
        } else {
          _item.customSid = _cursor.getString(_cursorIndexOfCustomSid);
        }
        if (_cursor.isNull(_cursorIndexOfDirectSource)) {
          _item.directSource = null;
        } else {
          _item.directSource = _cursor.getString(_cursorIndexOfDirectSource);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
        _item.isFavorite = _tmp != 0;
        _item.playCount = _cursor.getInt(_cursorIndexOfPlayCount);
        if (_cursor.isNull(_cursorIndexOfLastPlayedAt)) {
          _item.lastPlayedAt = null;
        } else {
          _item.lastPlayedAt = _cursor.getLong(_cursorIndexOfLastPlayedAt);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _result.add(_item);
      }
      // Returns matches in name order, or an empty list when nothing matches.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Paged form of searchChannels without the limit argument. The paging source supplies its own
  // LIMIT and OFFSET for each window, and it is invalidated by any committed write to channels.
  @Override
  @NonNull
  public PagingSource<Integer, ChannelEntity> searchChannelsPaged(final String query) {
    final String _sql = "SELECT * FROM channels WHERE name LIKE '%' || ? || '%' ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Same null handling as searchChannels: a null query builds a NULL pattern, and every page
    // comes back empty.
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    // The bound query object is handed to the paging source, which keeps it for every page load,
    // so it is not released here.
    return new LimitOffsetPagingSource<ChannelEntity>(_statement, __db, "channels") {
      @NonNull
      @Override
      protected List<ChannelEntity> convertRows(@NonNull final Cursor cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(cursor, "stream_id");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
        final int _cursorIndexOfStreamUrl = CursorUtil.getColumnIndexOrThrow(cursor, "stream_url");
        final int _cursorIndexOfStreamType = CursorUtil.getColumnIndexOrThrow(cursor, "stream_type");
        final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(cursor, "category_id");
        final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(cursor, "tvg_id");
        final int _cursorIndexOfTvgLogo = CursorUtil.getColumnIndexOrThrow(cursor, "tvg_logo");
        final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(cursor, "group_title");
        final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(cursor, "epg_channel_id");
        final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(cursor, "stream_icon");
        final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(cursor, "added");
        final int _cursorIndexOfIsAdult = CursorUtil.getColumnIndexOrThrow(cursor, "is_adult");
        final int _cursorIndexOfCustomSid = CursorUtil.getColumnIndexOrThrow(cursor, "custom_sid");
        final int _cursorIndexOfDirectSource = CursorUtil.getColumnIndexOrThrow(cursor, "direct_source");
        final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(cursor, "is_favorite");
        final int _cursorIndexOfPlayCount = CursorUtil.getColumnIndexOrThrow(cursor, "play_count");
        final int _cursorIndexOfLastPlayedAt = CursorUtil.getColumnIndexOrThrow(cursor, "last_played_at");
        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
        final List<ChannelEntity> _result = new ArrayList<ChannelEntity>(cursor.getCount());
        while (cursor.moveToNext()) {
          final ChannelEntity _item;
          _item = new ChannelEntity();
          _item.id = cursor.getLong(_cursorIndexOfId);
          if (cursor.isNull(_cursorIndexOfStreamId)) {
            _item.streamId = null;
          } else {
            _item.streamId = cursor.getString(_cursorIndexOfStreamId);
          }
          if (cursor.isNull(_cursorIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = cursor.getString(_cursorIndexOfName);
          }
          if (cursor.isNull(_cursorIndexOfStreamUrl)) {
            _item.streamUrl = null;
          } else {
            _item.streamUrl = cursor.getString(_cursorIndexOfStreamUrl);
          }
          if (cursor.isNull(_cursorIndexOfStreamType)) {
            _item.streamType = null;
          } else {
            _item.streamType = cursor.getString(_cursorIndexOfStreamType);
          }
          _item.categoryId = cursor.getLong(_cursorIndexOfCategoryId);
          if (cursor.isNull(_cursorIndexOfTvgId)) {
            _item.tvgId = null;
          } else {
            _item.tvgId = cursor.getString(_cursorIndexOfTvgId);
          }
          if (cursor.isNull(_cursorIndexOfTvgLogo)) {
            _item.tvgLogo = null;
          } else {
            _item.tvgLogo = cursor.getString(_cursorIndexOfTvgLogo);
          }
          if (cursor.isNull(_cursorIndexOfGroupTitle)) {
            _item.groupTitle = null;
          } else {
            _item.groupTitle = cursor.getString(_cursorIndexOfGroupTitle);
          }
          if (cursor.isNull(_cursorIndexOfEpgChannelId)) {
            _item.epgChannelId = null;
          } else {
            _item.epgChannelId = cursor.getString(_cursorIndexOfEpgChannelId);
          }
          if (cursor.isNull(_cursorIndexOfStreamIcon)) {
            _item.streamIcon = null;
          } else {
            _item.streamIcon = cursor.getString(_cursorIndexOfStreamIcon);
          }
          if (cursor.isNull(_cursorIndexOfAdded)) {
            _item.added = null;
          } else {
            _item.added = cursor.getString(_cursorIndexOfAdded);
          }
          _item.isAdult = cursor.getInt(_cursorIndexOfIsAdult);
          if (cursor.isNull(_cursorIndexOfCustomSid)) {
            _item.customSid = null;
          } else {
            _item.customSid = cursor.getString(_cursorIndexOfCustomSid);
          }
          if (cursor.isNull(_cursorIndexOfDirectSource)) {
            _item.directSource = null;
          } else {
            _item.directSource = cursor.getString(_cursorIndexOfDirectSource);
          }
          final int _tmp;
          _tmp = cursor.getInt(_cursorIndexOfIsFavorite);
          _item.isFavorite = _tmp != 0;
          _item.playCount = cursor.getInt(_cursorIndexOfPlayCount);
          if (cursor.isNull(_cursorIndexOfLastPlayedAt)) {
            _item.lastPlayedAt = null;
          } else {
            _item.lastPlayedAt = cursor.getLong(_cursorIndexOfLastPlayedAt);
          }
          _item.createdAt = cursor.getLong(_cursorIndexOfCreatedAt);
          _item.updatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
          _result.add(_item);
        }
        return _result;
      }
    };
  }

  // Returns an empty list: this DAO needs no type converter classes, because the boolean and
  // nullable Long fields are converted directly in the bind and read code above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
