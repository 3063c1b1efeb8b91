/*
 * Checks NotificationsDao lookups over three rows that each setUp inserts with ids 3, 7 and 5, out
 * of id order. The database is in memory and rebuilt per test.
 */
package com.galvivik.pro.db;

import android.app.Application;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.room.EmptyResultSetException;
import androidx.room.Room;
import com.galvivik.pro.model.NotificationModel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationsDaoTest {
    private NotificationsDatabase db;
    private NotificationsDao dao;
    /**
     * Inserted as 3, 7, 5, so a last-notification query that returned the latest insert, id 5,
     * would fail the highest-id check.
     */
    private final NotificationModel n3 = new NotificationModel(3, "a.mp4", "/dl/a.mp4");
    private final NotificationModel n7 = new NotificationModel(7, "b.mp4", "/dl/b.mp4");
    private final NotificationModel n5 = new NotificationModel(5, "c.mp4", "/dl/c.mp4");

    @Before
    public void setUp() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), NotificationsDatabase.class)
                .allowMainThreadQueries().setQueryExecutor(Runnable::run).build();
        dao = db.notificationsDao();
        for (NotificationModel n : new NotificationModel[] {n3, n7, n5}) dao.addNotification(n).blockingAwait();
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void findsById() {
        assertEquals(n5, dao.getNotification(5).blockingGet());
    }

    @Test
    public void findsByFilePath() {
        assertEquals(n7, dao.getNotification("/dl/b.mp4").blockingGet());
    }

    @Test
    public void lastNotificationHasTheHighestId() {
        // Id 7 is the highest though it was inserted second.
        assertEquals(n7, dao.getLastNotification().blockingGet());
    }

    @Test
    public void deleteAllEmptiesTheTable() {
        dao.deleteAll().blockingAwait();
        assertTrue(dao.getNotifications().blockingFirst().isEmpty());
    }

    @Test
    public void lookupWithNoRowFailsWithEmptyResultSet() {
        // A Single query with no matching row ends in EmptyResultSetException rather than emitting
        // null.
        dao.getNotification(42).test().assertError(EmptyResultSetException.class);
    }
}
