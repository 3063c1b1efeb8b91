/*
 * Puts three rows into the downloads database: one downloading, one paused and one finished audio.
 * It then opens MainActivity's downloads tab and checks that the queue adapter gives each row its
 * own view type. Next it pauses, resumes, plays and removes rows through their buttons, checking
 * the database, the start and stop of DownloadService, and the activity that opens. All steps
 * share one activity and adapter, and each relies on the state the previous step left, so their
 * order cannot change.
 */
package com.galvivik.pro.arch.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.galvivik.pro.App;
import com.galvivik.pro.AppTest;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.main.MainActivity;
import com.galvivik.pro.arch.players.AudioPlayerActivity;
import com.galvivik.pro.arch.players.VideoPlayerActivity;
import com.galvivik.pro.auth.Authentication;
import com.galvivik.pro.db.DownloadsDatabase;
import com.galvivik.pro.model.DownloadObject;
import com.galvivik.pro.services.DownloadService;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The download queue as the bottom tab menu_item_downloads shows it, rows from the downloads database. */
public class DownloadQueueScreenTest extends AppTest {

    /**
     * The two flags choose the section a row lands in. For example, (true, false) is downloading,
     * (false, false) is paused, and (false, true) with a file name is finished.
     */
    private static DownloadObject row(String id, boolean inProgress, boolean completed, String fileName) {
        DownloadObject d = new DownloadObject("host", "title " + id, "1:00", null, "720", 10L, false,
                "http://127.0.0.1:1/" + id + ".mp4", "mp4", null);
        d.setId(id);
        d.setInProgress(inProgress);
        d.setCompleted(completed);
        d.setFileName(fileName);
        return d;
    }

    private List<DownloadObject> rows() {
        // The query runs on the io scheduler, and blockingFirst takes its first emission, which is
        // the rows as they are now.
        return inject(DownloadsDatabase.class).downloadsDao().getDownloads().subscribeOn(Schedulers.io()).blockingFirst();
    }

    @Test
    public void queueShowsSectionsAndPausesResumesRemovesAndPlays() throws Exception {
        inject(Authentication.class).onboardingShown();
        String song = new File(Environment.getExternalStorageDirectory(), "Facebook Downloader/song.mp3").getPath();
        DownloadsDatabase db = inject(DownloadsDatabase.class);
        // blockingAwait makes every insert finish before the activity is built, so the queue reads
        // all three rows on its first load.
        db.downloadsDao().addDownload(row("a", true, false, null)).subscribeOn(Schedulers.io()).blockingAwait();
        db.downloadsDao().addDownload(row("b", false, false, null)).subscribeOn(Schedulers.io()).blockingAwait();
        db.downloadsDao().addDownload(row("c", false, true, song)).subscribeOn(Schedulers.io()).blockingAwait();

        // The downloads tab is selected straight after setup, and the recycler only exists once
        // that tab's fragment has created its view, hence the wait below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.menu_item_downloads);
        assertTrue(waitFor(() -> activity.findViewById(R.id.recycler) != null, 2000));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The test waits for both the item count and three bound children, because later steps
        // click into child views by index.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3, 5000));
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        assertEquals(0, adapter.getItemViewType(0)); // downloading
        assertEquals(1, adapter.getItemViewType(1)); // paused
        assertEquals(2, adapter.getItemViewType(2)); // finished
        assertEquals("title a", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.downloadingName)).getText().toString());

        // pause: the row turns paused, the database keeps it paused and the service is stopped
        list.getChildAt(0).findViewById(R.id.downloadingPause).performClick();
        // The row's view type changes to paused as soon as it is clicked. The database write
        // happens later and is polled below.
        assertEquals(1, adapter.getItemViewType(0));
        // A paused row is stored with inProgress false and canceled true.
        assertTrue(waitFor(() -> !rows().get(0).getInProgress() && rows().get(0).isCanceled(), 3000));
        assertEquals(DownloadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // resume: the service is started with that download
        list.getChildAt(1).findViewById(R.id.progress_pause_layout).performClick();
        // Child 1 is still row b: pausing row a changed its type but not its position. The started
        // service must carry b as its downloadObject extra.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("b", ((DownloadObject) service.getSerializableExtra("downloadObject")).getId());

        // a finished audio plays in the audio player
        list.getChildAt(2).findViewById(R.id.downloaded_progress_layout).performClick();
        // Tapping the finished mp3 opens AudioPlayerActivity, and App's audios list must hold that
        // file's path first.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(song, App.Companion.getAudios().get(0).path);

        // remove: after "yes" the row leaves the database and the list
        db.downloadsDao().updateDownload(row("a", true, false, null)).subscribeOn(Schedulers.io()).blockingAwait();
        assertTrue(waitFor(() -> adapter.getItemViewType(0) == 0 && list.getChildCount() == 3, 3000));
        // The stop button asks for confirmation, and the positive button is pressed on the newest
        // AppCompat dialog.
        list.getChildAt(0).findViewById(R.id.downloadingStop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> adapter.getItemCount() == 2, 3000));
        // The database agrees with the list, which now has two rows.
        assertEquals(2, rows().size());
    }
}
