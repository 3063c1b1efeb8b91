/*
 * Runs the files tab of MainActivity end to end on Robolectric's external storage. Each test
 * writes real files with chosen sizes and ages and opens one of the five tab pages: videos,
 * audios, images, downloads or the file tree. It then clicks rows, popup menus and dialogs, and
 * checks files on disk, started intents, the player from Koin and the saved sort. openPage stores
 * the activity it builds in a field, and find and the page helpers look only inside that latest
 * activity.
 */
package com.galvivik.pro.arch.fileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.galvivik.pro.App;
import com.galvivik.pro.AppTest;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.audios.AudiosFragment;
import com.galvivik.pro.arch.audios.adapter.AudiosAdapter;
import com.galvivik.pro.arch.downloadsFiles.DownloadsFilesFragment;
import com.galvivik.pro.arch.files.FilesFragment;
import com.galvivik.pro.arch.image.ImagesActivity;
import com.galvivik.pro.arch.images.ImagesFragment;
import com.galvivik.pro.arch.main.MainActivity;
import com.galvivik.pro.arch.pdfViewer.PdfViewerActivity;
import com.galvivik.pro.arch.players.AudioPlayerActivity;
import com.galvivik.pro.arch.players.VideoPlayerActivity;
import com.galvivik.pro.arch.players.player.MediaPlayer;
import com.galvivik.pro.arch.videos.VideosFragment;
import com.galvivik.pro.arch.videos.adapter.VideosAdapter;
import com.galvivik.pro.auth.Authentication;
import com.galvivik.pro.model.FileManagerItem;
import com.galvivik.pro.model.SortType;
import com.google.android.exoplayer2.Player;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The files tab as a user reaches it: MainActivity -> bottom "files" -> FileManagerFragment and its pages. */
public class FileManagerScreensTest extends AppTest {
    /**
     * One day in milliseconds. Ages passed to write are multiples of it, so DAY * 3 sets a file's
     * modification time three days back.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final File root = Environment.getExternalStorageDirectory();
    private MainActivity activity;

    /**
     * Runs before every test. It marks onboarding as shown so MainActivity opens directly, grants
     * storage access so pages can read the files, and clears App's playing flag so no test starts
     * with playback recorded.
     */
    @Before
    public void user() {
        inject(Authentication.class).onboardingShown();
        allowStorage();
        App.Companion.setMediaPlayerIsPlaying(false);
    }

    /**
     * The file is filled with zero bytes, and its size is what size sorting compares. Setting
     * lastModified back by age decides the date group and the date order. Parent folders are
     * created as needed.
     */
    private File write(String path, int bytes, long age) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[bytes]);
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    /** Opens the files tab and the page at the given position; returns that page's fragment. */
    private <T extends Fragment> T openPage(int position, Class<T> type) throws Exception {
        // A fresh MainActivity is built on every call, so a second openPage in the same test moves
        // the activity field to the new screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.files);
        assertTrue("the files tab opens", waitFor(() -> activity.findViewById(R.id.tabs) != null, 3000));
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Exactly five tabs are required, which fixes the positions: 0 videos, 1 audios, 2 images,
        // 3 downloads and 4 file tree.
        assertEquals(5, tabs.getTabCount());
        tabs.getTabAt(position).select();
        // The one-element array carries the found fragment out of the lambda, which cannot assign
        // a local variable.
        Object[] page = new Object[1];
        // The page must be resumed, not just added, so that requireView works for the caller.
        assertTrue(waitFor(() -> (page[0] = find(type)) != null && ((Fragment) page[0]).isResumed(), 3000));
        return type.cast(page[0]);
    }

    /**
     * Child fragments are checked before each top-level fragment itself, so a page nested one
     * level inside another fragment is found. The result is null until it exists.
     */
    private Fragment find(Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) if (type.isInstance(c)) return c;
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    private RecyclerView list(Fragment page, int count) throws Exception {
        RecyclerView recycler = page.requireView().findViewById(R.id.recycler);
        // An empty list has no children, so a count of 0 needs only the adapter count. Any other
        // count also waits for at least one bound row.
        assertTrue("the list shows " + count + " rows", waitFor(() -> recycler.getAdapter() != null
                && recycler.getAdapter().getItemCount() == count && (count == 0 || recycler.getChildCount() > 0), 5000));
        // An explicit measure and layout at 1080 by 5000 px binds enough rows that getChildAt
        // reaches every row of these short lists.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 5000);
        return recycler;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The latest PopupMenu's listener is called directly with the chosen item, as if that item
     * were tapped.
     */
    private static void pick(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(itemId);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /**
     * Some row menus here are PopupWindows rather than PopupMenus. This clicks a view inside the
     * latest window's content.
     */
    private static void popupWindowClick(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
    }

    /**
     * The first showing dialog with a name field gets the new text and its rename button pressed.
     * If no such dialog is showing, the test fails.
     */
    private static void renameTo(String name) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            EditText edit = d.findViewById(R.id.name);
            if (edit != null && d.isShowing()) {
                edit.setText(name);
                d.findViewById(R.id.rename).performClick();
                return;
            }
        }
        throw new AssertionError("no rename dialog");
    }

    @Test
    public void sortMenuReordersTheListsAndIsRemembered() throws Exception {
        // Sizes 30, 90 and 10 bytes against ages of 0, 3 and 5 days make the size order c, b, a
        // differ from both the date order and the name order.
        write("Movies/b.mp4", 30, 0);
        write("Movies/a.mp4", 90, DAY * 3);
        write("Movies/c.mp4", 10, DAY * 5);
        VideosFragment page = openPage(0, VideosFragment.class);
        RecyclerView recycler = list(page, 5); // date sort pads each day to a full row: b, -, a, -, c
        assertEquals("b.mp4", text(recycler.getChildAt(0), R.id.name));

        activity.findViewById(R.id.menu).performClick();
        pick(R.id.action_sort_by_size);
        // The chosen sort is saved in Authentication as soon as it is picked.
        assertEquals(SortType.SIZE, inject(Authentication.class).getSort());
        // Size order has no date groups, so the count drops from 5 to 3.
        assertTrue(waitFor(() -> recycler.getAdapter().getItemCount() == 3, 3000));
        // The test lays out again so the children show the new order before they are read.
        recycler.layout(0, 0, 1080, 5000);
        assertEquals("c.mp4", text(recycler.getChildAt(0), R.id.name));
        // Ascending size puts c (10 bytes) first and a (90 bytes) last.
        assertEquals("a.mp4", text(recycler.getChildAt(2), R.id.name));

        // a new visit to the tab keeps the chosen order; name puts a before b before c
        activity.findViewById(R.id.menu).performClick();
        pick(R.id.action_sort_by_name);
        // The reopened tab, in a new activity, reads the saved NAME sort.
        RecyclerView again = list(openPage(0, VideosFragment.class), 3);
        assertEquals(SortType.NAME, inject(Authentication.class).getSort());
        assertEquals("a.mp4", text(again.getChildAt(0), R.id.name));
    }

    @Test
    public void videosShowDateHeadersAndPlayFromTheTappedOne() throws Exception {
        // Files 10 days apart form two date groups, padded to 3 items: today, a blank, then old.
        write("DCIM/old.mp4", 10, DAY * 10);
        File today = write("DCIM/today.mp4", 10, 0);
        RecyclerView recycler = list(openPage(0, VideosFragment.class), 3);
        assertEquals(activity.getString(R.string.today), text(recycler.getChildAt(0), R.id.date));
        // Row 2 starts a new date group, so its header is visible.
        assertEquals(View.VISIBLE, recycler.getChildAt(2).findViewById(R.id.date).getVisibility());

        recycler.getChildAt(0).performClick();
        Intent play = nextActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // videoPosition 0 points at today.mp4, and the player below holds 2 items, not 3, so the
        // blank padding never reaches the player.
        assertEquals(0, play.getIntExtra("videoPosition", -1));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        idle(300);
        // The player is read through the MediaPlayer from Koin, the same object that
        // VideoPlayerActivity fed.
        Player exo = inject(MediaPlayer.class).getPlayer();
        assertEquals(Uri.fromFile(today), exo.getCurrentMediaItem().playbackProperties.uri);
        assertEquals(2, exo.getMediaItemCount());
        // The title on screen comes from the file name.
        assertEquals("today.mp4", ((TextView) player.findViewById(R.id.videoTitle)).getText().toString());

        // a tap right after a new list is assigned, before the next layout, does nothing
        VideosAdapter adapter = (VideosAdapter) recycler.getAdapter();
        adapter.setVideos(adapter.getVideos());
        recycler.getChildAt(0).performClick();
        assertNull(nextActivity());
    }

    @Test
    public void videoRenameAndDeleteChangeTheFileOnDisk() throws Exception {
        File clip = write("Movies/clip.mp4", 10, 0);
        RecyclerView recycler = list(openPage(0, VideosFragment.class), 1);
        recycler.getChildAt(0).findViewById(R.id.menu).performClick();
        // This row menu is a PopupWindow. Choosing edit opens the rename dialog, and idle gives it
        // time to show.
        popupWindowClick(R.id.edit);
        idle(200);
        renameTo("trip.mp4");
        idle(200);
        File trip = new File(root, "Movies/trip.mp4");
        // The rename acts on disk: the new name exists and the old one is gone.
        assertTrue(trip.exists());
        assertFalse(clip.exists());

        recycler.getChildAt(0).findViewById(R.id.menu).performClick();
        popupWindowClick(R.id.delete);
        // Video deletion confirms through an AppCompat AlertDialog, unlike the file tree, which
        // uses the framework AlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertFalse(trip.exists());
    }

    @Test
    public void videoRenameThatFailsKeepsThePath() throws Exception {
        File clip = write("Movies/clip.mp4", 10, 0);
        RecyclerView recycler = list(openPage(0, VideosFragment.class), 1);
        recycler.getChildAt(0).findViewById(R.id.menu).performClick();
        popupWindowClick(R.id.edit);
        idle(200);
        clip.delete(); // gone from storage meanwhile, so File.renameTo fails
        renameTo("trip.mp4");
        idle(200);
        // After the rename fails, the adapter's item still holds the original path instead of a
        // path built from the new name.
        assertEquals(clip.getPath(), ((VideosAdapter) recycler.getAdapter()).getVideos().get(0).path);
    }

    @Test
    public void deletingEveryVideoSortedByDateShowsTheEmptyView() throws Exception {
        write("Movies/new.mp4", 10, 0);
        write("Movies/old.mp4", 10, DAY * 3);
        VideosFragment page = openPage(0, VideosFragment.class);
        // Two dates give 3 items (new, blank, old), and the menu of row 0, new.mp4, is opened.
        list(page, 3).getChildAt(0).findViewById(R.id.menu).performClick(); // new, -, old
        popupWindowClick(R.id.delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With new.mp4 gone, old.mp4 is alone and the list has exactly 1 item.
        list(page, 1).getChildAt(0).findViewById(R.id.menu).performClick(); // old starts the grid again
        popupWindowClick(R.id.delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        // Once nothing is left, the page shows its noVideos view.
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.noVideos).getVisibility());
    }

    @Test
    public void audiosShowArtistAndDateAndPlayWithNotification() throws Exception {
        write("Music/song.mp3", 10, 0);
        write("Music/tune.m4a", 10, DAY * 1);
        // Audios are not padded by date: two files on different days give exactly 2 rows.
        RecyclerView recycler = list(openPage(1, AudiosFragment.class), 2);
        View first = recycler.getChildAt(0);
        assertEquals("song.mp3", text(first, R.id.name));
        assertEquals(activity.getString(R.string.today), text(first, R.id.date));
        // A file one day old is labelled yesterday.
        assertEquals(activity.getString(R.string.yesterday), text(recycler.getChildAt(1), R.id.date));
        // The zero-filled files carry no tags, so the artist field shows this literal text.
        assertEquals("<unknown>", text(first, R.id.singer));

        recycler.getChildAt(1).performClick();
        Intent play = nextActivity();
        assertEquals(AudioPlayerActivity.class.getName(), play.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(AudioPlayerActivity.class, play).setup().get();
        // The audio player must post exactly one notification within 3 seconds.
        assertTrue(waitFor(() -> shadowOf(player.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications().size() == 1, 3000));
        // The current item is tune.m4a, so playback starts at the tapped row, not at the top.
        assertEquals(Uri.fromFile(new File(root, "Music/tune.m4a")),
                inject(MediaPlayer.class).getPlayer().getCurrentMediaItem().playbackProperties.uri);

        // a tap right after a new list is assigned, before the next layout, does nothing
        AudiosAdapter adapter = (AudiosAdapter) recycler.getAdapter();
        adapter.setAudios(adapter.getAudios());
        recycler.getChildAt(0).performClick();
        assertNull(nextActivity());
    }

    @Test
    public void imagesMultiSelectDeleteAndFullScreenViewer() throws Exception {
        File a = write("Pictures/a.png", 10, 0);
        File b = write("Pictures/b.jpg", 10, DAY);
        File c = write("Pictures/c.jpg", 10, DAY * 2);
        // Images are not padded either: three days give 3 cells.
        RecyclerView recycler = list(openPage(2, ImagesFragment.class), 3);
        // A long press enters selection mode, selects a.png and shows the edit menu.
        recycler.getChildAt(0).findViewById(R.id.image).performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editMenu).getVisibility());
        // In selection mode a plain click adds b.jpg to the selection instead of opening it.
        recycler.getChildAt(1).findViewById(R.id.image).performClick();
        activity.findViewById(R.id.delete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        // Only the selected a and b are deleted. c survives, and selection mode ends with the edit
        // menu hidden.
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.editMenu).getVisibility());

        assertTrue(waitFor(() -> recycler.getChildCount() == 1, 2000));
        // Outside selection mode, a click opens the full-screen viewer.
        recycler.getChildAt(0).findViewById(R.id.image).performClick();
        Intent open = nextActivity();
        assertEquals(ImagesActivity.class.getName(), open.getComponent().getClassName());
        ImagesActivity viewer = Robolectric.buildActivity(ImagesActivity.class, open).setup().get();
        idle(300);
        // Removing c, the last image, through the viewer's confirmed delete must also close the
        // viewer.
        viewer.findViewById(R.id.remove).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse(c.exists());
        assertTrue("the viewer closes when nothing is left", viewer.isFinishing());
    }

    @Test
    public void filesTreeOpensByTypeAndCopiesMovesRenamesDeletes() throws Exception {
        write("Docs/report.pdf", 10, 0);
        write("Docs/notes.txt", 10, 0);
        write("Docs/clip.mp4", 10, 0);
        File target = new File(root, "Target");
        target.mkdirs();
        // The NAME sort is set before the page opens, so the root lists Docs then Target, and Docs
        // lists clip.mp4, notes.txt, report.pdf.
        inject(Authentication.class).setSort(SortType.NAME);
        FilesFragment page = openPage(4, FilesFragment.class);
        RecyclerView recycler = list(page, 2);
        RecyclerView crumbs = page.requireView().findViewById(R.id.directoryRecycler);
        assertEquals("Docs", text(recycler.getChildAt(0), R.id.textViewName));
        recycler.getChildAt(0).performClick();
        recycler = list(page, 3);
        assertEquals(3, crumbs.getAdapter().getItemCount()); // Home > Docs
        // name order: clip.mp4, notes.txt, report.pdf
        recycler.getChildAt(0).performClick();
        // An mp4 in the tree opens the video player, and App's videos list must hold it first.
        assertEquals(VideoPlayerActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("clip.mp4", App.Companion.getVideos().get(0).name);
        recycler.getChildAt(2).performClick();
        Intent pdf = nextActivity();
        assertEquals(PdfViewerActivity.class.getName(), pdf.getComponent().getClassName());
        // A PDF opens the in-app viewer with its full path in the fileKey extra.
        assertEquals(new File(root, "Docs/report.pdf").getPath(), pdf.getStringExtra("fileKey"));
        recycler.getChildAt(1).performClick();
        Intent other = nextActivity();
        // Other types go to a system ACTION_VIEW whose MIME type matches the .txt file and whose
        // data is a content URI rather than a file path.
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("text/plain", other.getType());
        assertEquals("content", other.getData().getScheme());

        // The row menu of notes.txt offers share, which must start a chooser wrapping ACTION_SEND.
        recycler.getChildAt(1).findViewById(R.id.viewClickAreaMenu).performClick();
        pick(R.id.share);
        Intent share = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        recycler.getChildAt(1).findViewById(R.id.viewClickAreaMenu).performClick();
        pick(R.id.copyTo);
        // Picking copyTo shows the paste bar, which stays visible while the test moves to another
        // folder.
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.pastLayout).getVisibility());
        // The breadcrumb handler is called directly with the root path, as a tap on the first
        // crumb would.
        page.onDirectoryPathElementClick(root.getPath());
        recycler = list(page, 2);
        recycler.getChildAt(1).performClick(); // Target
        // Target starts empty.
        list(page, 0);
        // Paste copies notes.txt into Target and keeps the original in Docs, so this is a copy,
        // not a move.
        page.requireView().findViewById(R.id.past).performClick();
        assertTrue(waitFor(() -> new File(target, "notes.txt").exists(), 3000));
        assertTrue(new File(root, "Docs/notes.txt").exists());

        // Target now lists the one copied file.
        recycler = list(page, 1);
        recycler.getChildAt(0).findViewById(R.id.viewClickAreaMenu).performClick();
        pick(R.id.rename);
        idle(200);
        renameTo("todo.txt");
        assertTrue(waitFor(() -> new File(target, "todo.txt").exists(), 3000));

        recycler.getChildAt(0).findViewById(R.id.viewClickAreaMenu).performClick();
        // File-tree deletion confirms through the framework AlertDialog, found with
        // ShadowAlertDialog.
        pick(R.id.delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !new File(target, "todo.txt").exists(), 3000));

        // back goes up to the root listing
        assertFalse(((FileManagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content)).canGoBack());
        // The breadcrumb count falling to 1 shows that the listing went back up to the root.
        assertTrue(waitFor(() -> crumbs.getAdapter().getItemCount() == 1, 2000));
    }

    @Test
    public void downloadsFolderTileLosesTheAudioPaddingWhenReused() {
        // The adapter is used on its own, with no activity, and item size 300.
        com.galvivik.pro.arch.downloadsFolder.adapter.DownloadsAdapter adapter =
                new com.galvivik.pro.arch.downloadsFolder.adapter.DownloadsAdapter(RuntimeEnvironment.getApplication());
        adapter.setItemSize(300);
        adapter.setDownloads(new ArrayList<>(List.of(new FileManagerItem("song.mp3"), new FileManagerItem("photo.jpg"))));
        // The parent is themed with AppTheme so the inflated tile can resolve its theme
        // attributes.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(
                new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 0);
        View image = holder.itemView.findViewById(R.id.image);
        adapter.onBindViewHolder(holder, 0);
        // Binding the mp3 tile pads its image.
        assertTrue(image.getPaddingLeft() > 0);
        adapter.onBindViewHolder(holder, 1);
        // Rebinding the same holder to the jpg must clear that padding, so a reused holder does
        // not keep stale padding from an audio tile.
        assertEquals(0, image.getPaddingLeft());
    }

    @Test
    public void downloadsPageListsTheDownloadFolderAndDeletes() throws Exception {
        File movie = write("Download/movie.mp4", 10, 0);
        // A file in a subfolder must not appear: the page lists 1 entry, the movie.
        write("Download/sub/ignored.txt", 10, 0);
        RecyclerView recycler = list(openPage(3, DownloadsFilesFragment.class), 1);
        assertEquals("movie.mp4", text(recycler.getChildAt(0), R.id.textViewName));
        recycler.getChildAt(0).findViewById(R.id.viewClickAreaMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The copy item exists in this menu but is hidden on the downloads page.
        assertFalse("no copy in the downloads page", menu.getMenu().findItem(R.id.copyTo).isVisible());
        pick(R.id.delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !movie.exists(), 3000));
        // After deletion the adapter is empty as well as the disk.
        assertEquals(0, recycler.getAdapter().getItemCount());
    }
}
