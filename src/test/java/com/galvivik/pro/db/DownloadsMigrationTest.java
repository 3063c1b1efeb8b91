/*
 * Builds a version 1 database file by hand, with the old DownloadObject table and one row, then
 * opens it through Room with the migrations from 1 to 2 up to 4 to 5 and reads the row back. Room
 * runs the chained migrations in order from the file's version; without a step for each version
 * the open would fail. The checks cover columns kept from version 1 and the four columns later
 * versions add.
 */
package com.galvivik.pro.db;

import android.app.Application;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import androidx.room.Room;
import com.galvivik.pro.model.DownloadObject;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadsMigrationTest {
    // Today's table (DownloadsDatabase_Impl.createAllTables) without mainUrl, fps, startTime and onlyAudio.
    private static final String VERSION_1_TABLE = "CREATE TABLE `DownloadObject` (`id` TEXT NOT NULL, "
            + "`url` TEXT, `parentUrl` TEXT, `name` TEXT, `subName` TEXT, `isNoAudio` INTEGER, `title` TEXT, "
            + "`image` TEXT, `fileSize` INTEGER, `duration` TEXT, `secondFileUrl` TEXT, `secondFileExtension` TEXT, "
            + "`secondFileSize` INTEGER, `isCanceled` INTEGER NOT NULL, `inProgress` INTEGER NOT NULL, "
            + "`isDeleted` INTEGER NOT NULL, `downloadId` INTEGER NOT NULL, `firstUUID` TEXT, `secondUUID` TEXT, "
            + "`outputUUID` TEXT, `firstProgress` INTEGER, `secondProgress` INTEGER, `completed` INTEGER NOT NULL, "
            + "`fileName` TEXT, PRIMARY KEY(`id`))";

    @Test
    public void version1DatabaseMigratesToVersion5KeepingItsRows() {
        Context ctx = RuntimeEnvironment.getApplication();
        File file = ctx.getDatabasePath("savefrom-migration");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL(VERSION_1_TABLE);
        // Only the NOT NULL columns, url, name and fileName are given; the other columns stay
        // null.
        v1.execSQL("INSERT INTO DownloadObject (id, url, name, inProgress, isCanceled, isDeleted, downloadId, completed, "
                + "fileName) VALUES ('old', 'https://host/v.mp4', 'mp4', 0, 0, 0, 7, 1, 'v.mp4')");
        // setVersion writes the database's user version, from which Room picks the first migration
        // to run.
        v1.setVersion(1);
        v1.close();

        DownloadsDatabase db = Room.databaseBuilder(ctx, DownloadsDatabase.class, file.getAbsolutePath())
                .addMigrations(MigrattionsKt.getMIGRATION_1_2(), MigrattionsKt.getMIGRATION_2_3(),
                        MigrattionsKt.getMIGRATION_3_4(), MigrattionsKt.getMIGRATION_4_5())
                .allowMainThreadQueries().setQueryExecutor(Runnable::run).build();
        // Reading the list makes Room open the file, which runs the migrations before the query.
        List<DownloadObject> rows = db.downloadsDao().getDownloads().blockingFirst();
        db.close();

        assertEquals(1, rows.size());
        DownloadObject row = rows.get(0);
        assertEquals("old", row.getId());
        assertEquals("v.mp4", row.getFileName());
        assertEquals(7, row.getDownloadId());
        // The added columns read as null for mainUrl and fps, 0 for startTime and false for
        // onlyAudio on a row that predates them.
        assertNull(row.getMainUrl());
        assertNull(row.getFps());
        assertEquals(0L, row.getStartTime());
        assertEquals(Boolean.FALSE, row.getOnlyAudio());
    }
}
