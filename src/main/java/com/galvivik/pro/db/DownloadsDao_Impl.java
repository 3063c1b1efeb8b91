/*
 * Stores download records in a SQLite table named DownloadObject through Room and exposes each
 * operation as an RxJava type. The constructor builds three statement adapters over one shared
 * database: insert, delete by id, and update by id. Each write method wraps a single adapter call
 * in its own transaction inside a Completable, so nothing touches the database until that
 * Completable is subscribed. getDownloads turns every row into a DownloadObject and emits the list
 * again whenever the table changes, and isInProcess counts rows flagged as in progress. The column
 * order in each SQL string must match the bind indices and the constructor argument order exactly.
 */
package com.galvivik.pro.db;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galvivik.pro.model.DownloadObject;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadsDao_Impl implements DownloadsDao {
  // Database shared by all three adapters and both queries; write methods open and close
  // transactions on it, and getDownloads registers an observer on its DownloadObject table.
  private final RoomDatabase __db;

  // Insert adapter whose statement uses OR ABORT, so a constraint violation aborts that one
  // statement and the exception propagates out of insert, which makes the Completable of
  // addDownload end in error.
  private final EntityInsertionAdapter<DownloadObject> __insertionAdapterOfDownloadObject;

  // Delete adapter that matches rows by id alone; every other field of the passed object is
  // ignored.
  private final EntityDeletionOrUpdateAdapter<DownloadObject> __deletionAdapterOfDownloadObject;

  // Update adapter that rewrites all 28 columns of the row whose id equals the object's id.
  private final EntityDeletionOrUpdateAdapter<DownloadObject> __updateAdapterOfDownloadObject;

  // Builds the three adapters once per DAO; each keeps its own query string and bind logic and
  // reuses them on every call.
  public DownloadsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadObject = new EntityInsertionAdapter<DownloadObject>(__db) {
      @Override
      public String createQuery() {
        // Lists 28 columns and 28 placeholders; placeholder n is filled by bind index n below, so
        // adding or moving a column means changing this string and bind together.
        return "INSERT OR ABORT INTO `DownloadObject` (`id`,`url`,`parentUrl`,`name`,`subName`,`fps`,`isNoAudio`,`title`,`image`,`fileSize`,`duration`,`secondFileUrl`,`secondFileExtension`,`secondFileSize`,`isCanceled`,`inProgress`,`isDeleted`,`downloadId`,`firstUUID`,`secondUUID`,`outputUUID`,`firstProgress`,`secondProgress`,`completed`,`fileName`,`mainUrl`,`startTime`,`onlyAudio`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadObject value) {
        // Each nullable reference field follows the same pattern: null binds SQL NULL, anything
        // else binds its value, so no bind call ever receives a null argument.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getParentUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getParentUrl());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getSubName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSubName());
        }
        if (value.getFps() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFps());
        }
        // isNoAudio is a nullable Boolean stored as a nullable integer with three states: true
        // gives 1, false gives 0, null gives NULL, so an unknown value stays distinct from false
        // when read back.
        final Integer _tmp;
        if (value.isNoAudio() == null) {
          _tmp = null;
        } else {
          _tmp = value.isNoAudio() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        if (value.getTitle() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTitle());
        }
        if (value.getImage() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getImage());
        }
        // fileSize is a nullable Long bound as an integer; null keeps the column NULL rather than
        // storing 0.
        if (value.getFileSize() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getFileSize());
        }
        if (value.getDuration() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDuration());
        }
        if (value.getSecondFileUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getSecondFileUrl());
        }
        if (value.getSecondFileExtension() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSecondFileExtension());
        }
        if (value.getSecondFileSize() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getSecondFileSize());
        }
        // isCanceled, inProgress and isDeleted are bound without a null branch, so each is stored
        // as 1 or 0 and never as NULL.
        final int _tmp_1;
        _tmp_1 = value.isCanceled() ? 1 : 0;
        stmt.bindLong(15, _tmp_1);
        final int _tmp_2;
        // A stored 1 here is what isInProcess counts and what the ordering in getDownloads ranks
        // first.
        _tmp_2 = value.getInProgress() ? 1 : 0;
        stmt.bindLong(16, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isDeleted() ? 1 : 0;
        stmt.bindLong(17, _tmp_3);
        // downloadId and, further down, startTime are bound directly with no null branch, so their
        // columns always hold a number.
        stmt.bindLong(18, value.getDownloadId());
        if (value.getFirstUUID() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getFirstUUID());
        }
        if (value.getSecondUUID() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getSecondUUID());
        }
        if (value.getOutputUUID() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getOutputUUID());
        }
        // Both progress values are nullable and use the same null-or-value pattern as the string
        // fields.
        if (value.getFirstProgress() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, value.getFirstProgress());
        }
        if (value.getSecondProgress() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.getSecondProgress());
        }
        final int _tmp_4;
        _tmp_4 = value.getCompleted() ? 1 : 0;
        stmt.bindLong(24, _tmp_4);
        if (value.getFileName() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getFileName());
        }
        if (value.getMainUrl() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getMainUrl());
        }
        stmt.bindLong(27, value.getStartTime());
        // onlyAudio uses the same three-state mapping as isNoAudio: true gives 1, false gives 0,
        // null gives NULL.
        final Integer _tmp_5;
        if (value.getOnlyAudio() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = value.getOnlyAudio() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, _tmp_5);
        }
      }
    };
    // Binds only the id; if getId returns null the statement becomes id = NULL, which SQL never
    // treats as true, so no row is deleted.
    this.__deletionAdapterOfDownloadObject = new EntityDeletionOrUpdateAdapter<DownloadObject>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DownloadObject` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadObject value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfDownloadObject = new EntityDeletionOrUpdateAdapter<DownloadObject>(__db) {
      @Override
      public String createQuery() {
        // Has 29 placeholders: 28 in the SET list in the same order as the insert, then the id in
        // the WHERE clause.
        return "UPDATE OR ABORT `DownloadObject` SET `id` = ?,`url` = ?,`parentUrl` = ?,`name` = ?,`subName` = ?,`fps` = ?,`isNoAudio` = ?,`title` = ?,`image` = ?,`fileSize` = ?,`duration` = ?,`secondFileUrl` = ?,`secondFileExtension` = ?,`secondFileSize` = ?,`isCanceled` = ?,`inProgress` = ?,`isDeleted` = ?,`downloadId` = ?,`firstUUID` = ?,`secondUUID` = ?,`outputUUID` = ?,`firstProgress` = ?,`secondProgress` = ?,`completed` = ?,`fileName` = ?,`mainUrl` = ?,`startTime` = ?,`onlyAudio` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadObject value) {
        // Indices 1 to 28 repeat the insert binding exactly, including the 1, 0 or NULL mapping of
        // the nullable booleans.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getParentUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getParentUrl());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getSubName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSubName());
        }
        if (value.getFps() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFps());
        }
        final Integer _tmp;
        if (value.isNoAudio() == null) {
          _tmp = null;
        } else {
          _tmp = value.isNoAudio() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        if (value.getTitle() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTitle());
        }
        if (value.getImage() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getImage());
        }
        if (value.getFileSize() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getFileSize());
        }
        if (value.getDuration() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDuration());
        }
        if (value.getSecondFileUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getSecondFileUrl());
        }
        if (value.getSecondFileExtension() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSecondFileExtension());
        }
        if (value.getSecondFileSize() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getSecondFileSize());
        }
        final int _tmp_1;
        _tmp_1 = value.isCanceled() ? 1 : 0;
        stmt.bindLong(15, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getInProgress() ? 1 : 0;
        stmt.bindLong(16, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isDeleted() ? 1 : 0;
        stmt.bindLong(17, _tmp_3);
        stmt.bindLong(18, value.getDownloadId());
        if (value.getFirstUUID() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getFirstUUID());
        }
        if (value.getSecondUUID() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getSecondUUID());
        }
        if (value.getOutputUUID() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getOutputUUID());
        }
        if (value.getFirstProgress() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, value.getFirstProgress());
        }
        if (value.getSecondProgress() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.getSecondProgress());
        }
        final int _tmp_4;
        _tmp_4 = value.getCompleted() ? 1 : 0;
        stmt.bindLong(24, _tmp_4);
        if (value.getFileName() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getFileName());
        }
        if (value.getMainUrl() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getMainUrl());
        }
        stmt.bindLong(27, value.getStartTime());
        final Integer _tmp_5;
        if (value.getOnlyAudio() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = value.getOnlyAudio() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, _tmp_5);
        }
        // The 29th placeholder feeds the WHERE clause; it binds the same id as index 1, so the id
        // column is rewritten to its current value, and a null id updates no row.
        if (value.getId() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getId());
        }
      }
    };
  }

  // Returns a deferred Completable: the insert runs on the subscribing thread each time it is
  // subscribed, inside a transaction that commits only if insert returns normally.
  @Override
  public Completable addDownload(final DownloadObject downloadObject) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDownloadObject.insert(downloadObject);
          // Marking the transaction successful before endTransaction is what commits it; if insert
          // throws, this line is skipped and endTransaction rolls the insert back.
          __db.setTransactionSuccessful();
          return null;
        } finally {
          // Runs in finally so the transaction is always ended, whether the insert succeeded or
          // threw.
          __db.endTransaction();
        }
      }
    });
  }

  // Deletes by id inside its own transaction when subscribed; deleting an id that has no row still
  // completes normally.
  @Override
  public Completable deleteDownload(final DownloadObject downloadObject) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows affected, which is discarded here, so callers cannot
          // tell whether a row was actually removed.
          __deletionAdapterOfDownloadObject.handle(downloadObject);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  // Updates the row with the object's id inside its own transaction when subscribed; if no row has
  // that id, nothing changes and the Completable still completes.
  @Override
  public Completable updateDownload(final DownloadObject downloadObject) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfDownloadObject.handle(downloadObject);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  // Emits the full table as a list and emits it again after every change to the DownloadObject
  // table, because the table name is passed to createFlowable as the set to observe.
  @Override
  public Flowable<List<DownloadObject>> getDownloads() {
    // DESC on inProgress puts rows stored as 1 before rows stored as 0; SQL gives no order among
    // rows with equal values.
    final String _sql = "select * from DownloadObject order by inProgress DESC";
    // One statement with zero arguments is acquired here and reused by every re-run of the
    // callable below; it is released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, false, new String[]{"DownloadObject"}, new Callable<List<DownloadObject>>() {
      @Override
      public List<DownloadObject> call() throws Exception {
        // Each run opens a fresh cursor over the shared statement, with no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on every run; getColumnIndexOrThrow throws if a
          // column is missing, so a table without any of these 28 columns makes the Flowable emit
          // an error.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfParentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "parentUrl");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSubName = CursorUtil.getColumnIndexOrThrow(_cursor, "subName");
          final int _cursorIndexOfFps = CursorUtil.getColumnIndexOrThrow(_cursor, "fps");
          final int _cursorIndexOfIsNoAudio = CursorUtil.getColumnIndexOrThrow(_cursor, "isNoAudio");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfSecondFileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "secondFileUrl");
          final int _cursorIndexOfSecondFileExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "secondFileExtension");
          final int _cursorIndexOfSecondFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "secondFileSize");
          final int _cursorIndexOfIsCanceled = CursorUtil.getColumnIndexOrThrow(_cursor, "isCanceled");
          final int _cursorIndexOfInProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "inProgress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfFirstUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "firstUUID");
          final int _cursorIndexOfSecondUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "secondUUID");
          final int _cursorIndexOfOutputUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "outputUUID");
          final int _cursorIndexOfFirstProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "firstProgress");
          final int _cursorIndexOfSecondProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "secondProgress");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfMainUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "mainUrl");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfOnlyAudio = CursorUtil.getColumnIndexOrThrow(_cursor, "onlyAudio");
          // Sized to the row count; an empty table produces an empty list rather than an error.
          final List<DownloadObject> _result = new ArrayList<DownloadObject>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DownloadObject _item;
            final String _tmpId;
            // Every nullable column is checked with isNull before reading, so a NULL comes back as
            // a Java null instead of a default value.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final String _tmpParentUrl;
            if (_cursor.isNull(_cursorIndexOfParentUrl)) {
              _tmpParentUrl = null;
            } else {
              _tmpParentUrl = _cursor.getString(_cursorIndexOfParentUrl);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpSubName;
            if (_cursor.isNull(_cursorIndexOfSubName)) {
              _tmpSubName = null;
            } else {
              _tmpSubName = _cursor.getString(_cursorIndexOfSubName);
            }
            final String _tmpFps;
            if (_cursor.isNull(_cursorIndexOfFps)) {
              _tmpFps = null;
            } else {
              _tmpFps = _cursor.getString(_cursorIndexOfFps);
            }
            final Boolean _tmpIsNoAudio;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsNoAudio)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsNoAudio);
            }
            // Reverses the three-state mapping: NULL gives null, 0 gives false, and any nonzero
            // value, for example 2, gives true.
            _tmpIsNoAudio = _tmp == null ? null : _tmp != 0;
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpImage;
            if (_cursor.isNull(_cursorIndexOfImage)) {
              _tmpImage = null;
            } else {
              _tmpImage = _cursor.getString(_cursorIndexOfImage);
            }
            final Long _tmpFileSize;
            if (_cursor.isNull(_cursorIndexOfFileSize)) {
              _tmpFileSize = null;
            } else {
              _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            }
            final String _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            }
            final String _tmpSecondFileUrl;
            if (_cursor.isNull(_cursorIndexOfSecondFileUrl)) {
              _tmpSecondFileUrl = null;
            } else {
              _tmpSecondFileUrl = _cursor.getString(_cursorIndexOfSecondFileUrl);
            }
            final String _tmpSecondFileExtension;
            if (_cursor.isNull(_cursorIndexOfSecondFileExtension)) {
              _tmpSecondFileExtension = null;
            } else {
              _tmpSecondFileExtension = _cursor.getString(_cursorIndexOfSecondFileExtension);
            }
            final Long _tmpSecondFileSize;
            if (_cursor.isNull(_cursorIndexOfSecondFileSize)) {
              _tmpSecondFileSize = null;
            } else {
              _tmpSecondFileSize = _cursor.getLong(_cursorIndexOfSecondFileSize);
            }
            // isCanceled, inProgress, isDeleted and completed are read with no isNull check,
            // matching the write side, which always stores 1 or 0; here any nonzero value gives
            // true.
            final boolean _tmpIsCanceled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsCanceled);
            _tmpIsCanceled = _tmp_1 != 0;
            final boolean _tmpInProgress;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfInProgress);
            _tmpInProgress = _tmp_2 != 0;
            final boolean _tmpIsDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_3 != 0;
            final int _tmpDownloadId;
            // downloadId is read with getInt with no null check, since the write side always binds
            // a number.
            _tmpDownloadId = _cursor.getInt(_cursorIndexOfDownloadId);
            final String _tmpFirstUUID;
            if (_cursor.isNull(_cursorIndexOfFirstUUID)) {
              _tmpFirstUUID = null;
            } else {
              _tmpFirstUUID = _cursor.getString(_cursorIndexOfFirstUUID);
            }
            final String _tmpSecondUUID;
            if (_cursor.isNull(_cursorIndexOfSecondUUID)) {
              _tmpSecondUUID = null;
            } else {
              _tmpSecondUUID = _cursor.getString(_cursorIndexOfSecondUUID);
            }
            final String _tmpOutputUUID;
            if (_cursor.isNull(_cursorIndexOfOutputUUID)) {
              _tmpOutputUUID = null;
            } else {
              _tmpOutputUUID = _cursor.getString(_cursorIndexOfOutputUUID);
            }
            final Integer _tmpFirstProgress;
            if (_cursor.isNull(_cursorIndexOfFirstProgress)) {
              _tmpFirstProgress = null;
            } else {
              _tmpFirstProgress = _cursor.getInt(_cursorIndexOfFirstProgress);
            }
            final Integer _tmpSecondProgress;
            if (_cursor.isNull(_cursorIndexOfSecondProgress)) {
              _tmpSecondProgress = null;
            } else {
              _tmpSecondProgress = _cursor.getInt(_cursorIndexOfSecondProgress);
            }
            final boolean _tmpCompleted;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfCompleted);
            _tmpCompleted = _tmp_4 != 0;
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpMainUrl;
            if (_cursor.isNull(_cursorIndexOfMainUrl)) {
              _tmpMainUrl = null;
            } else {
              _tmpMainUrl = _cursor.getString(_cursorIndexOfMainUrl);
            }
            final long _tmpStartTime;
            // startTime is read as a long with no null check, matching its direct bind.
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final Boolean _tmpOnlyAudio;
            final Integer _tmp_5;
            if (_cursor.isNull(_cursorIndexOfOnlyAudio)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfOnlyAudio);
            }
            // onlyAudio gets the same NULL-to-null, 0-to-false, nonzero-to-true conversion as
            // isNoAudio.
            _tmpOnlyAudio = _tmp_5 == null ? null : _tmp_5 != 0;
            // Arguments are positional in column order; swapping two of the same type, such as
            // title and image, would still compile but fill the wrong fields.
            _item = new DownloadObject(_tmpId,_tmpUrl,_tmpParentUrl,_tmpName,_tmpSubName,_tmpFps,_tmpIsNoAudio,_tmpTitle,_tmpImage,_tmpFileSize,_tmpDuration,_tmpSecondFileUrl,_tmpSecondFileExtension,_tmpSecondFileSize,_tmpIsCanceled,_tmpInProgress,_tmpIsDeleted,_tmpDownloadId,_tmpFirstUUID,_tmpSecondUUID,_tmpOutputUUID,_tmpFirstProgress,_tmpSecondProgress,_tmpCompleted,_tmpFileName,_tmpMainUrl,_tmpStartTime,_tmpOnlyAudio);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally releases the cursor even when a column lookup or a read throws
          // partway through a row.
          _cursor.close();
        }
      }

      // Returns the shared statement to Room only when this callable is garbage collected, so the
      // statement lives as long as the Flowable that reruns it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits, once per subscription, how many rows have inProgress stored as 1; unlike getDownloads
  // it does not rerun when the table changes.
  @Override
  public Single<Long> isInProcess() {
    // COUNT(id) ignores rows whose id is NULL, so such a row is not counted even if it is in
    // progress; with no matching rows the query returns one row holding 0.
    final String _sql = "select COUNT(id) from DownloadObject where inProgress == 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // createSingle runs the callable on subscribe and delivers either the count or the thrown
    // exception as the Single's error.
    return RxRoom.createSingle(new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // Takes only the first row; if the cursor has no row or the value is NULL, the result
          // stays null and the check below turns it into an EmptyResultSetException.
          if(_cursor.moveToFirst()) {
            final Long _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Closed in finally so an exception from the read or the empty-result check still
          // releases the cursor.
          _cursor.close();
        }
      }

      // Releases the statement acquired at the top of isInProcess once this callable is garbage
      // collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list because every column maps directly to a string, a number or a boolean
  // stored as 1, 0 or NULL, with the conversions done inline above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
