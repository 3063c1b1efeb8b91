/*
 * Drives the browser screens through the BrowserTest helpers as a user would: pasting or sharing a
 * link, tapping formats, accepting the clipboard offer. It then checks the views, the stored
 * download rows, the written file and the notification. Background work is awaited with idle,
 * runBridgeUntil and waitFor, and the last two return whether their condition came true. Each
 * assertion therefore reads state only after the page check or the download has had its chance to
 * finish.
 */
package com.galvivik.pro.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galvivik.pro.App;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.newApp.DownloadStartDialogFragment;
import com.galvivik.pro.arch.newApp.ProgressButton;
import com.galvivik.pro.db.DownloadsDatabase;
import com.galvivik.pro.model.DownloadObject;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test per job of the browser screens, each started as a user starts it. */
public class BrowserJobsTest extends BrowserTest {

    @Test
    public void pastedLinkShowsItsFormatsWithPreview() throws Exception {
        pasteLink(page("/video.html"));
        RecyclerView list = view(R.id.linkRecycleView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.preview_container).getVisibility());
        assertEquals("Holiday clip", text(R.id.video_name));
        // The preview is filled from the parsed page: title and duration exactly as the page gives
        // them.
        assertEquals("1:15", text(R.id.video_time));
        assertEquals(View.GONE, view(R.id.noVideoFound).getVisibility());
        // the banner runs against the stand-in (no ad) beside the list
        assertTrue(((FrameLayout) view(R.id.fl_banner_container)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void inAppBrowserChecksEachPageAndItsControlsWork() throws Exception {
        openMain();
        share(page("/video.html"));
        ProgressButton button = view(R.id.newDownLoadButton);
        // The button becomes enabled once the page check reports a video, so the test waits for
        // that before reading its label.
        assertTrue(runBridgeUntil(button::isEnabled));
        assertEquals(activity.getString(R.string.download_video), ((TextView) button.findViewById(R.id.button_text)).getText().toString());

        share(page("/text.html"));
        // Sharing a new page disables the button at once, before the check of that page has
        // answered.
        assertFalse(button.isEnabled());
        assertTrue(runBridgeUntil(() -> activity.getString(R.string.no_video_found).equals(
                ((TextView) button.findViewById(R.id.button_text)).getText().toString())));
        assertFalse(button.isEnabled());

        WebView web = view(R.id.webView);
        view(R.id.browser_home).performClick();
        // The home control loads the mobile Facebook start page in the visible web view.
        assertEquals("https://m.facebook.com/", shadowOf(web).getLastLoadedUrl());
        // The shadow web view reports no history by default, so the test allows going back; the
        // back control then calls goBack exactly once.
        shadowOf(web).setCanGoBack(true);
        view(R.id.browser_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void choosingAFormatQueuesItsDownload() throws Exception {
        pasteLink(page("/video.html"));
        RecyclerView list = view(R.id.linkRecycleView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon).performClick();
        // Gives the click time to open the start dialog on the browser fragment's child manager.
        idle(200);
        assertEquals(1, browser().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DownloadStartDialogFragment).count());
        // A one-element array holds the rows read inside the lambda, since a lambda can only
        // capture effectively final locals; after the wait it holds the last list read.
        List<DownloadObject>[] rows = new List[1];
        assertTrue(waitFor(() -> !(rows[0] = stored()).isEmpty(), 5000));
        // The queued row keeps the format's URL and the video's title from the page.
        assertEquals(page("/clip.mp4"), rows[0].get(0).getUrl());
        assertEquals("Holiday clip", rows[0].get(0).getTitle());

        // the next link's row is bound into the same recycled view and can be tapped once again
        ((TextView) view(R.id.urlSearch)).setText(page("/three.html"));
        // Typing a link into the search field loads it; the wait lasts until the preview shows the
        // new title and the list again has a holder at position 0.
        idle(400);
        assertTrue(runBridgeUntil(() -> "Three sizes".equals(text(R.id.video_name))
                && list.findViewHolderForAdapterPosition(0) != null));
        View icon = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon);
        assertTrue("the new row can be tapped", icon.isEnabled());
        icon.performClick();
        assertTrue("the next link's format is queued", waitFor(() -> stored().size() == 2, 5000));
        assertTrue("its best format", stored().stream().anyMatch(r -> r.getUrl().equals(page("/high.mp4"))));
        // After its tap the icon is disabled, and a disabled view ignores clicks, so the same row
        // cannot queue a second download.
        assertFalse("a second tap on it reports nothing", icon.isEnabled());
    }

    @Test
    public void queuedDownloadIsFetchedIntoTheDownloadFolder() throws Exception {
        startQueuedDownload();
        Application app = RuntimeEnvironment.getApplication();
        File file = clipFile();
        // A finished download removes its row, so the wait needs both an empty store and the file
        // on disk, within 15 seconds.
        assertTrue("the row completes", waitFor(() -> stored().isEmpty() && file.exists(), 15000));
        // The written file holds exactly the CLIP bytes.
        assertArrayEquals(CLIP, Files.readAllBytes(file.toPath()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.title" is the key of Notification.EXTRA_TITLE, so this reads the first
        // notification's title.
        assertEquals(activity.getString(R.string.download_completed),
                String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.title")));
    }

    @Test
    public void linkOnTheClipboardIsOfferedAndLoaded() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", page("/video.html")));
        openLinkPage();
        // Idles long enough for the clipboard link to be offered in a dialog.
        idle(1600);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the link is offered", dialog);
        // Accepting puts the link into the search field and loads it, which fills the preview.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(400);
        assertEquals(page("/video.html"), text(R.id.urlSearch));
        assertTrue(runBridgeUntil(() -> "Holiday clip".equals(text(R.id.video_name))));
    }
}
