/*
 * Checks DownloadsDao on an in-memory DownloadsDatabase built fresh for each test and closed after
 * it. Rows come from download(), which varies only the id, the URL and inProgress. Every write is
 * awaited before stored() takes the first emission of getDownloads, so each read sees the finished
 * write. The direct query executor lets the emission test see Room's refresh after a write on the
 * test thread.
 */
package com.galvivik.pro.db;

import android.app.Application;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;
import com.galvivik.pro.model.DownloadObject;
import io.reactivex.subscribers.TestSubscriber;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadsDaoTest {
    private DownloadsDatabase db;
    private DownloadsDao dao;

    @Before
    public void setUp() {
        // A direct query executor keeps the Flowable and Room's invalidation refresh on the test thread.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), DownloadsDatabase.class)
                .allowMainThreadQueries().setQueryExecutor(Runnable::run).build();
        dao = db.downloadsDao();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Each id gives a distinct primary key and URL; all other fields match, so rows differ only by
     * id, URL and inProgress unless a test changes them.
     */
    static DownloadObject download(String id, boolean inProgress) {
        DownloadObject d = new DownloadObject("host", "title", "1:00", null, "720", 10L, false,
                "https://host/" + id + ".mp4", "mp4", null);
        d.setId(id);
        d.setInProgress(inProgress);
        return d;
    }

    private List<DownloadObject> stored() {
        return dao.getDownloads().blockingFirst();
    }

    @Test
    public void addStoresTheDownload() {
        DownloadObject d = download("a", false);
        dao.addDownload(d).blockingAwait();
        // The row read back must equal the one written, field for field as the model's equals
        // compares them.
        assertEquals(List.of(d), stored());
    }

    @Test
    public void updateRewritesTheStoredRow() {
        DownloadObject d = download("a", true);
        dao.addDownload(d).blockingAwait();
        d.setInProgress(false);
        d.setCompleted(true);
        d.setFileName("video.mp4");
        // The same object, three fields changed, is written back under its id; the list must hold
        // one row, not two.
        dao.updateDownload(d).blockingAwait();
        assertEquals(List.of(d), stored());
    }

    @Test
    public void deleteRemovesOnlyThatRow() {
        DownloadObject a = download("a", false);
        DownloadObject b = download("b", false);
        dao.addDownload(a).blockingAwait();
        dao.addDownload(b).blockingAwait();
        dao.deleteDownload(a).blockingAwait();
        assertEquals(List.of(b), stored());
    }

    @Test
    public void getDownloadsEmitsAgainAfterAWrite() {
        // test() subscribes at once, so the first value is the empty table and the write's refresh
        // gives exactly a second one.
        TestSubscriber<List<DownloadObject>> sub = dao.getDownloads().test();
        dao.addDownload(download("a", false)).blockingAwait();
        sub.assertValueCount(2);
        assertTrue(sub.values().get(0).isEmpty());
        assertEquals(1, sub.values().get(1).size());
        sub.dispose();
    }

    @Test
    public void isInProcessCountsRowsInProgress() {
        dao.addDownload(download("a", true)).blockingAwait();
        dao.addDownload(download("b", false)).blockingAwait();
        dao.addDownload(download("c", true)).blockingAwait();
        // Three rows, two of them with inProgress true, so the count is 2.
        assertEquals(Long.valueOf(2), dao.isInProcess().blockingGet());
    }
}
