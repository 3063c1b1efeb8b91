/*
 * Checks LogsDao on an in-memory LogsDatabaseDatabase: rows are split by isFirebase, read newest
 * first by their date string, and trimToNewest keeps the 1000 newest. time(i) writes i seconds as
 * HH:mm:ss with zero padding, so text order matches time order within a day.
 */
package com.galvivik.pro.db;

import android.app.Application;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

import androidx.room.Room;
import com.galvivik.pro.model.Log;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogsDaoTest {
    private LogsDatabaseDatabase db;
    private LogsDao dao;

    @Before
    public void setUp() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), LogsDatabaseDatabase.class)
                .allowMainThreadQueries().setQueryExecutor(Runnable::run).build();
        dao = db.logsDao();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /** A time of day as DbLogHelperImpl stores it (HH:mm:ss), i seconds after midnight. */
    private static String time(int i) {
        // For i = 3725: 3725 / 3600 = 1, 3725 / 60 % 60 = 2, 3725 % 60 = 5, giving "01:02:05".
        return String.format("%02d:%02d:%02d", i / 3600, i / 60 % 60, i % 60);
    }

    private void add(String uuid, boolean isFirebase, String date) {
        dao.addLog(new Log(uuid, isFirebase, date, "event " + uuid)).blockingAwait();
    }

    @Test
    public void trimToNewestKeepsThe1000Newest() {
        // One transaction commits all 1005 inserts at once instead of once per row.
        db.runInTransaction(() -> {
            for (int i = 0; i < 1005; i++) add("log" + i, true, time(i));
        });
        dao.trimToNewest().blockingAwait();
        List<Log> left = dao.getFirebaseLogs().blockingGet();
        assertEquals(1000, left.size());
        // The five oldest, time(0) to time(4), are trimmed; newest first puts time(1004),
        // "00:16:44", at index 0 and time(5) at index 999.
        assertEquals(time(1004), left.get(0).getDate());
        assertEquals(time(5), left.get(999).getDate());
    }

    @Test
    public void firebaseAndGoogleLogsAreSplitByIsFirebaseNewestFirst() {
        add("f1", true, time(10));
        add("g1", false, time(20));
        add("f2", true, time(30));
        // The Google row in between is left out and the two Firebase rows come newest first.
        assertEquals(List.of(new Log("f2", true, time(30), "event f2"), new Log("f1", true, time(10), "event f1")),
                dao.getFirebaseLogs().blockingGet());
        assertEquals(List.of(new Log("g1", false, time(20), "event g1")), dao.getGoogleLogs().blockingGet());
    }
}
