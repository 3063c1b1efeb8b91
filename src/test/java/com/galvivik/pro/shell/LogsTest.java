/*
 * Robolectric tests of the local event log. One test opens the log viewer, waits until the startup
 * event shows in its list, then clicks a view and waits for the same event in a second form. The
 * other seeds 1100 rows and opens the main screen twice. With a last check 23 hours old, all the
 * seeded rows must remain; with one 25 hours old, they must be trimmed and the last-check time
 * reset. The rows appear asynchronously, so both tests poll with waitFor instead of asserting at
 * once.
 */
package com.galvivik.pro.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.logs.LogsActivity;
import com.galvivik.pro.arch.main.MainActivity;
import com.galvivik.pro.auth.Authentication;
import com.galvivik.pro.db.LogsDao;
import com.galvivik.pro.db.LogsDatabaseDatabase;
import com.galvivik.pro.model.Log;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LogsTest extends ShellTest {
    /**
     * One hour in milliseconds, 3,600,000. The long literal keeps 23 * HOUR and 25 * HOUR in long
     * arithmetic.
     */
    private static final long HOUR = 60L * 60 * 1000;

    /** The log lines the viewer's list shows, top first. */
    private static List<String> shown(LogsActivity logs) {
        // A RecyclerView creates no child rows until it is measured and laid out, so without this
        // pass getChildCount would stay 0. Only rows that fit in the 480 by 4000 pixel box are
        // read.
        RecyclerView list = logs.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads the text of each bound row's view with id log, so the result holds the rows on
            // screen, not the adapter's whole data set.
            lines.add(((TextView) list.getChildAt(i).findViewById(R.id.log)).getText().toString());
        }
        return lines;
    }

    @Test
    public void eventsReachTheLocalLogShownByTheLogViewer() throws Exception {
        // The first event of the process passes the 2-second throttle: App's first-run event.
        LogsActivity logs = open(LogsActivity.class, new Intent(RuntimeEnvironment.getApplication(), LogsActivity.class));
        // Polls for up to 3000 ms, because the event reaches the list only after the activity has
        // started.
        assertTrue(waitFor(() -> shown(logs).contains("app_first-run"), 3000));

        // After the click, the same first-run event is expected in the spaced form checked on the
        // next line.
        logs.findViewById(R.id.google).performClick();
        assertTrue(waitFor(() -> shown(logs).contains("app - first-run - new"), 3000));
    }

    private int oldRows(LogsDao dao) {
        // Reads every row on a worker thread through db and counts only events starting with
        // "old-". Rows the startup adds itself therefore never change the count.
        return (int) db(() -> dao.getFirebaseLogs().blockingGet()).stream().filter(l -> l.getEvent().startsWith("old-")).count();
    }

    @Test
    public void mainScreenTrimsTheLogOnlyAfter24Hours() throws Exception {
        // Marks onboarding as shown before any main screen is opened in this test.
        inject(Authentication.class).onboardingShown();
        LogsDao dao = inject(LogsDatabaseDatabase.class).logsDao();
        // All 1100 inserts run in one db call, and each blockingAwait finishes before the next
        // starts. All rows exist before the loop returns.
        db(() -> {
            for (int i = 0; i < 1100; i++) {
                // The third field formats i as hours, minutes and seconds: i = 1099 gives
                // "00:18:19", and i = 3661 would give "01:01:01".
                dao.addLog(new Log("old-" + i, true, String.format("%02d:%02d:%02d", i / 3600, i / 60 % 60, i % 60), "old-" + i))
                        .blockingAwait();
            }
            return null;
        });
        Authentication auth = inject(Authentication.class);
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);

        // 23 hours ago is inside the 24-hour window, so opening the main screen must leave all
        // 1100 seeded rows. The 500 ms idle gives any trim a chance to run first.
        auth.setLastCheck(System.currentTimeMillis() - 23 * HOUR);
        open(MainActivity.class, main);
        idle(500);
        assertEquals(1100, oldRows(dao));

        // 25 hours ago is past the window: the seeded rows must drop to at most 1000 within 3000
        // ms.
        auth.setLastCheck(System.currentTimeMillis() - 25 * HOUR);
        open(MainActivity.class, main);
        assertTrue(waitFor(() -> oldRows(dao) <= 1000, 3000));
        // The last check must be reset to about now, within a 60,000 ms tolerance.
        assertEquals(System.currentTimeMillis(), auth.getLastCheck(), 60_000);
    }
}
