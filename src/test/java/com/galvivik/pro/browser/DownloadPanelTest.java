/*
 * Tests the browser's download panel against a clip that Pages serves slowly: while pages.hold is
 * set and not released, a plain GET of /clip.mp4 stops after its first HELD_AT bytes.
 * runningDownload sets the latch, queues the video page's clip through the browser and waits until
 * bytes are on disk and the panel shows pause. Each test then pauses, removes or ends the download
 * and releases the latch. Robolectric does not run a started service itself, so each intent the
 * app starts is read from the shadow application and a DownloadService controller is built from it
 * by hand. A download counts as done when its stored row is gone and the file equals CLIP byte for
 * byte.
 */
package com.galvivik.pro.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageButton;
import com.galvivik.pro.R;
import com.galvivik.pro.db.DownloadsDatabase;
import com.galvivik.pro.model.DownloadObject;
import com.galvivik.pro.model.DownloadObjectContainer;
import com.galvivik.pro.services.DownloadService;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The browser's progress panel on a running download (served slowly: held after its first bytes). */
public class DownloadPanelTest extends BrowserTest {
    @Test
    public void pausedDownloadStaysPausedAndResumesToTheWholeFile() throws Exception {
        ServiceController<DownloadService> service = runningDownload();
        ImageButton button = view(R.id.downloadingButton);
        // Tapping the panel's button while it shows pause asks the service to stop; the row must
        // then be kept with inProgress false and isCanceled true.
        button.performClick();
        stopAsked(service);
        DownloadObject[] row = new DownloadObject[1];
        // The array lets the lambda keep the row it read, so both flags are checked on the same
        // row.
        assertTrue("recorded paused", waitFor(() -> stored().size() == 1
                && !(row[0] = stored().get(0)).getInProgress() && row[0].isCanceled(), 5000));
        // With the GET held after HELD_AT (100 000) bytes, the file on disk is partial: more than
        // 0 and fewer than CLIP's 300 000 bytes.
        long partial = clipFile().length();
        assertTrue(partial + " bytes kept", partial > 0 && partial < CLIP.length);
        // Two seconds of idling give the panel time to restart the download if it were going to; a
        // paused one must not be.
        idle(2000);
        assertNull("a paused download is not restarted", shadowOf(app()).getNextStartedService());
        assertEquals(R.drawable.ic_download_black, shadowOf(button.getDrawable()).getCreatedFromResId());

        // Releasing the latch lets any read of /clip.mp4 go past HELD_AT, so the resumed transfer
        // can reach the end.
        pages.hold.countDown();
        button.performClick();
        Intent resumed = shadowOf(app()).getNextStartedService();
        assertNotNull("resuming starts the service again", resumed);
        // Start id 2 follows the first command's id 1.
        Robolectric.buildService(DownloadService.class, resumed).create().startCommand(0, 2);
        assertTrue("the download completes", waitFor(() -> stored().isEmpty() && clipFile().length() == CLIP.length, 15000));
        // CLIP holds the bytes 0, 1, 2 … wrapping at 256, so a resume that rejoins at the wrong
        // offset shifts the pattern and fails this comparison.
        assertArrayEquals(CLIP, Files.readAllBytes(clipFile().toPath()));
    }

    @Test
    public void downloadWhoseServiceEndsUnpausedIsResumed() throws Exception {
        // Destroying the service without any stop request leaves the download unpaused, which the
        // panel must notice and restart.
        runningDownload().destroy();
        pages.hold.countDown();
        Intent[] again = new Intent[1];
        assertTrue("the panel starts it again", waitFor(() ->
                (again[0] = shadowOf(app()).getNextStartedService()) != null, 5000));
        Robolectric.buildService(DownloadService.class, again[0]).create().startCommand(0, 2);
        assertTrue("the download completes", waitFor(() -> stored().isEmpty() && clipFile().length() == CLIP.length, 15000));
        assertArrayEquals(CLIP, Files.readAllBytes(clipFile().toPath()));
    }

    @Test
    public void pausedTwoPartDownloadResumesItsVideoPartThenFetchesItsAudioAndCompletes() throws Exception {
        // The video part's file is named by its firstUUID "v" and already holds CLIP's first
        // HELD_AT bytes, as a paused first part would.
        File video = new File(clipFile().getParentFile(), "v.MP4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), Arrays.copyOf(CLIP, Pages.HELD_AT));
        DownloadObject obj = new DownloadObject("host", "Holiday clip", "1:15", null, "1080", (long) CLIP.length, true,
                page("/clip.mp4"), "MP4", null);
        // /text.html serves a short page; any non-empty body is enough for the audio part, which
        // the test only checks is not empty.
        obj.setSecondFileUrl(page("/text.html"));
        obj.setSecondFileExtension("M4A");
        obj.setFirstUUID("v");
        obj.setSecondUUID("a");
        obj.setOutputUUID("o");
        obj.setDownloadId(7);
        obj.setFirstProgress(33);
        // The row is stored before the service runs, so the download's end shows as the row being
        // removed.
        inject(DownloadsDatabase.class).downloadsDao().addDownload(obj).subscribeOn(Schedulers.io()).blockingAwait();
        Robolectric.buildService(DownloadService.class, new Intent(app(), DownloadService.class)
                .putExtra("downloadObject", obj)).create().startCommand(0, 1);
        assertTrue("the download completes", waitFor(() -> stored().isEmpty(), 15000));
        // The first 100 000 bytes were already on disk; only if the rest is appended from exactly
        // there does the file equal CLIP.
        assertArrayEquals(CLIP, Files.readAllBytes(video.toPath()));
        assertTrue("the audio part beside it", new File(video.getParentFile(), "a.M4A").length() > 0);
        // The finished download lands in the completed list with its second part at 100.
        assertEquals(100, (int) DownloadObjectContainer.INSTANCE.getCompleted().get(0).getSecondProgress());
    }

    @Test
    public void removedDownloadLeavesTheQueue() throws Exception {
        ServiceController<DownloadService> service = runningDownload();
        // The stop button opens a confirmation dialog; its positive button confirms removal.
        view(R.id.stopButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        stopAsked(service);
        assertTrue("row deleted", waitFor(() -> stored().isEmpty(), 5000));
        idle(2000);
        assertNull("nothing is restarted", shadowOf(app()).getNextStartedService());
        // Releasing the latch frees the server thread still held in read, which would otherwise
        // wait up to 30 seconds.
        pages.hold.countDown();
    }

    /** Queues the clip, starts the service and waits until the panel shows it downloading with bytes on disk. */
    private ServiceController<DownloadService> runningDownload() throws Exception {
        // The latch must be set before the clip is requested, since serve reads hold once per
        // request.
        pages.hold = new CountDownLatch(1);
        ServiceController<DownloadService> service = startQueuedDownload();
        ImageButton button = view(R.id.downloadingButton);
        // All three must hold: bytes written, the pause icon on the button, and the stored row in
        // progress.
        assertTrue("the panel shows the download running", waitFor(() -> clipFile().length() > 0
                && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_black
                && stored().get(0).getInProgress(), 5000));
        return service;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app asked Android to stop the service; Android then ends it. */
    private void stopAsked(ServiceController<DownloadService> service) {
        // The intent of the app's stop request names DownloadService; Robolectric does not end the
        // service on it, so the controller destroys it here.
        Intent stop = shadowOf(app()).getNextStoppedService();
        assertEquals(DownloadService.class.getName(), stop.getComponent().getClassName());
        service.destroy();
    }
}
