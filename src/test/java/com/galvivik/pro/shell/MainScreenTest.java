/*
 * Robolectric tests of the main screen's shell. They cover bottom navigation between the browser
 * pages, downloads and the file manager, and the storage permission request in front of the files
 * tab. They also cover a launch extra that opens files, rotation, and links shared with
 * ACTION_SEND. Each test starts onboarded with no stored last URL and reads the shown screen from
 * the fragment in R.id.content. Every tap is followed by an idle so fragment transactions settle
 * before the asserts.
 */
package com.galvivik.pro.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import com.galvivik.pro.App;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.downloads.DownloadsFragment;
import com.galvivik.pro.arch.fileManager.FileManagerFragment;
import com.galvivik.pro.arch.main.MainActivity;
import com.galvivik.pro.arch.newApp.NewBrowserFragment;
import com.galvivik.pro.auth.Authentication;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class MainScreenTest extends ShellTest {
    /**
     * Text of the shared intent; browserShows compares the web view's loaded URL with it exactly.
     */
    private static final String LINK = "https://www.facebook.com/watch/?v=10153231379946729";

    @Before
    public void onboarded() {
        // Runs before each test. The last URL lives on App.Companion and so outlives a single
        // test, which is why it is cleared here.
        inject(Authentication.class).onboardingShown();
        App.Companion.setLastUrl(null);
    }

    private static Fragment current(MainActivity main) {
        // The fragment currently placed in the content container, or null if none is there.
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void tab(MainActivity main, int id) {
        // Finds the menu item view inside the bottom navigation and clicks it as a user would,
        // then lets 300 ms of queued work run.
        main.findViewById(R.id.navigation).findViewById(id).performClick();
        idle(300);
    }

    private static Intent share(String text) {
        // setClass makes the intent go straight to MainActivity instead of through a chooser.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** The browser tab shows the link: its web view was told to load it. */
    private static boolean browserShows(MainActivity main, String link) {
        Fragment f = current(main);
        // Returns false instead of throwing while another tab is shown or the view is not created
        // yet, so waitFor keeps polling.
        if (!(f instanceof NewBrowserFragment) || f.getView() == null) return false;
        WebView web = f.requireView().findViewById(R.id.webView);
        // Robolectric's web view shadow records the last URL passed to loadUrl; no page is
        // actually fetched.
        return link.equals(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void bottomNavigationSwitchesTabsAndFilesAskForPermissionFirst() {
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        idle(500);
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // The screen starts on browser page 2, and tapping the browser item moves it to page 1.
        assertEquals(2, ((NewBrowserFragment) current(main)).getCurrentPage());

        tab(main, R.id.menu_item_browser);
        assertEquals(1, ((NewBrowserFragment) current(main)).getCurrentPage());

        // The downloads badge is made visible first, so the next asserts show that visiting
        // downloads hides it.
        main.showBadge();
        assertTrue(navigation.getBadge(R.id.menu_item_downloads).isVisible());
        tab(main, R.id.menu_item_downloads);
        assertTrue(current(main) instanceof DownloadsFragment);
        assertFalse(navigation.getBadge(R.id.menu_item_downloads).isVisible());

        // Back from downloads returns to browser page 2, while the selected item checked is
        // R.id.downloads.
        main.onBackPressed();
        idle(300);
        assertEquals(2, ((NewBrowserFragment) current(main)).getCurrentPage());
        assertEquals(R.id.downloads, navigation.getSelectedItemId());

        // The files tooltip must hide on the files tap. The tab must stay on the browser until
        // storage is granted, with a WRITE_EXTERNAL_STORAGE request made instead.
        main.showFilesTooltip();
        assertEquals(View.VISIBLE, main.findViewById(R.id.filesTooltip).getVisibility());
        tab(main, R.id.files);
        assertEquals(View.GONE, main.findViewById(R.id.filesTooltip).getVisibility());
        assertTrue("no files before the permission", current(main) instanceof NewBrowserFragment);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Robolectric does not answer permission requests itself. The grant is set in the shadow
        // first, then the result is delivered by hand, and the files tab is tapped again.
        allowStorage();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        tab(main, R.id.files);
        assertTrue(current(main) instanceof FileManagerFragment);

        tab(main, R.id.menu_item_downloads);
        main.onBackPressed();
        idle(300);
        assertEquals(2, ((NewBrowserFragment) current(main)).getCurrentPage());
        assertEquals(R.id.downloads, navigation.getSelectedItemId());
        // After all the switching, exactly one browser fragment may exist in the manager.
        assertEquals("one browser", 1, main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NewBrowserFragment).count());
    }

    @Test
    public void notificationLaunchOpensFilesOnceNotOnEveryResume() {
        allowStorage();
        // The extra local_notif_state = 1 must open the file manager at launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("local_notif_state", 1)).setup();
        MainActivity main = controller.get();
        idle(500);
        assertTrue(current(main) instanceof FileManagerFragment);

        tab(main, R.id.menu_item_downloads);
        // A pause and resume after moving to downloads must not reopen files; the launch extra
        // acts once.
        controller.pause().resume();
        idle(300);
        assertTrue(current(main) instanceof DownloadsFragment);
    }

    @Test
    public void rotationWithStorageAllowedKeepsTheBrowser() {
        allowStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        idle(500);
        // Recreating the activity, as on rotation, must leave the browser on page 2 with storage
        // already granted.
        controller.recreate();
        idle(500);
        assertEquals(2, ((NewBrowserFragment) current(controller.get())).getCurrentPage());
    }

    @Test
    public void sharedLinkOpensInTheBrowser() throws Exception {
        allowStorage();
        MainActivity main = open(MainActivity.class, share(LINK));
        assertTrue(waitFor(() -> browserShows(main, LINK), 3000));
    }

    @Test
    public void linkSharedWhileAnotherTabIsShownSwitchesToBrowserAndRetries() throws Exception {
        allowStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity main = controller.get();
        idle(500);
        tab(main, R.id.menu_item_downloads);
        // The share arrives through onNewIntent while downloads is shown. The check is that the
        // browser becomes current and loads the link.
        controller.newIntent(share(LINK));
        assertTrue(waitFor(() -> browserShows(main, LINK), 3000));
    }
}
