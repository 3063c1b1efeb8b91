package com.galvivik.pro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.onboarding.OnboardingActivity;
import com.galvivik.pro.arch.onboarding.OnboardingPermissionActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.galvivik.pro.arch.splash.SplashScreenActivity;
import com.galvivik.pro.stubs.MediaStoreProvider;
import com.galvivik.pro.stubs.ServiceServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (README): runs the app under Robolectric as the launcher does - App from the manifest, then
 * the launcher activity - with the replacement server of stubs/ on loopback and the MediaStore stand-in. It runs
 * the main looper, follows the activities the app opens, prints each screen and its fragments and saves a PNG of
 * it under target/screens/. Options (system properties): share=<link> shares a link into the app as a share sheet
 * does; media=<folder> copies its files onto external storage first (and opens the files tab); tab=<bottom tab id> (e.g. files) goes past the
 * first-run screens by their close/allow buttons and selects that tab of the main screen, then shows each of its pages.
 * Not a test: only -Pstart runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final File screens = new File("target/screens");
    private int shots;

    @Test
    public void start() throws Exception {
        ServiceServer server = new ServiceServer(new URL(System.getProperty("sf.base.url")).getPort());
        server.start();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        String media = System.getProperty("media", "");
        if (!media.isEmpty()) copyMedia(new File(media));
        warmUpNativeDecoding();
        screens.mkdirs();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreenActivity.class);
        open(SplashScreenActivity.class, launcher);
        follow(20);

        String tab = System.getProperty("tab", media.isEmpty() ? "" : "files");
        if (!tab.isEmpty()) openTab(tab);

        String share = System.getProperty("share", "");
        if (!share.isEmpty()) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
                    .setPackage(app.getPackageName());
            System.out.println("share: " + share);
            app.startActivity(send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            follow(15);
            View web = top().findViewById(R.id.webView);
            if (web instanceof WebView) System.out.println("browser loads: " + shadowOf((WebView) web).getLastLoadedUrl());
        }
        server.stop();
    }

    /** Runs the main looper for about the given seconds, opening each activity the app starts. */
    private void follow(int seconds) throws Exception {
        String last = "";
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // An implicit intent (the share) goes to the activity whose intent filter matches, as Android resolves it.
                ResolveInfo match = RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
                if (match != null) next.setClassName(match.activityInfo.packageName, match.activityInfo.name);
            }
            if (next != null && next.getComponent() != null) {
                ActivityController<? extends Activity> current = opened.isEmpty() ? null : opened.get(opened.size() - 1);
                if (current != null && current.get().getClass().getName().equals(next.getComponent().getClassName())
                        && !current.get().isFinishing()) {
                    current.newIntent(next);
                } else {
                    open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                }
            }
            if (i % 10 == 9) tap();
            String screen = describe();
            if (!screen.equals(last) || i == seconds * 10 - 1) {
                if (!screen.equals(last)) System.out.println("screen: " + screen);
                last = screen;
                snapshot();
            }
        }
    }

    /**
     * Taps as a first-time user does: "next" on the onboarding page shown, then "allow" on the permission
     * screen, answering the system's permission request with allow.
     */
    private void tap() {
        Activity a = top();
        if (a instanceof OnboardingActivity) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f.isResumed() && f.getView() != null && f.getView().findViewById(R.id.new_next) != null) {
                    System.out.println("tap: next on " + f.getClass().getSimpleName());
                    f.getView().findViewById(R.id.new_next).performClick();
                    return;
                }
            }
        } else if (a instanceof OnboardingPermissionActivity) {
            System.out.println("tap: allow access");
            a.findViewById(R.id.access_permission).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            if (request != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
        }
    }

    /** Selects the bottom tab of the main screen, as a user taps it, and then each page the tab shows. */
    private void openTab(String tab) throws Exception {
        BottomNavigationView navigation = top().findViewById(R.id.navigation);
        if (navigation == null) return;
        System.out.println("tab: " + tab);
        navigation.setSelectedItemId(id(tab));
        follow(3);
        TabLayout pages = top().findViewById(R.id.tabs);
        for (int i = 1; pages != null && i < pages.getTabCount(); i++) {
            System.out.println("page: " + pages.getTabAt(i).getText());
            pages.getTabAt(i).select();
            follow(3);
        }
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.galvivik.pro.vd4fb");
    }

    private void open(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
    }

    private Activity top() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            Activity a = opened.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return opened.get(opened.size() - 1).get();
    }

    private String describe() {
        Activity a = top();
        StringBuilder s = new StringBuilder(a.getClass().getSimpleName());
        if (a instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) s.append(" > ").append(f.getClass().getSimpleName());
            }
        }
        return s.toString();
    }

    private void snapshot() throws Exception {
        Activity a = top();
        View root = a.getWindow().getDecorView();
        int w = root.getWidth(), h = root.getHeight();
        if (w == 0 || h == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(screens, String.format("%02d-%s.png", ++shots, a.getClass().getSimpleName()));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  saved " + out.getPath());
    }

    /**
     * Native graphics resolves its JNI class references on the first native decode; done on a background
     * thread (Glide) that lookup aborts the VM, so one decode runs here on the main thread first.
     */
    private static void warmUpNativeDecoding() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        File png = File.createTempFile("warm", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (java.io.FileInputStream in = new java.io.FileInputStream(png)) {
            android.graphics.BitmapFactory.decodeFileDescriptor(in.getFD());
        }
        android.graphics.BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(Files.readAllBytes(png.toPath())));
        png.delete();
    }

    private static void copyMedia(File folder) throws Exception {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(Environment.getExternalStorageDirectory(), f.getName()).toPath());
                System.out.println("media: " + f.getName());
            }
        }
    }
}
