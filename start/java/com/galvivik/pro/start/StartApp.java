package com.galvivik.pro.start;

import static com.galvivik.pro.AppKt.getDOWNLOAD_DIRECTORY;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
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
import com.galvivik.pro.arch.newApp.NewBrowserFragment;
import com.galvivik.pro.arch.splash.SplashScreenActivity;
import com.galvivik.pro.stubs.MediaStoreProvider;
import com.galvivik.pro.stubs.ServiceServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
 * does; media=<folder> copies its files onto external storage first (and opens the files tab); tab=<bottom tab id>
 * (e.g. files) selects that tab of the main screen, then shows each of its pages; queue=true taps the download
 * button once the shared link's formats are found. It starts the services the app starts, and does the WebView's
 * part of the bridge (the WebView runs no JavaScript here): it reads the bridge's iframe page from the app's own
 * Server and hands the argument of sf.*.show(...) to the registered "android" JavaScript interface.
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

        String tab = System.getProperty("tab", "");
        if (tab.isEmpty() && !media.isEmpty()) tab = "files";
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
            if (Boolean.getBoolean("queue")) {
                System.out.println("tap: download");
                top().findViewById(R.id.newDownLoadButton).performClick();
                follow(20);
                File[] saved = new File(Environment.getExternalStorageDirectory(), getDOWNLOAD_DIRECTORY()).listFiles();
                for (int i = 0; saved != null && i < saved.length; i++) {
                    System.out.println("downloaded: " + saved[i].getPath() + " (" + saved[i].length() + " bytes)");
                }
            }
        }
        server.stop();
    }

    /**
     * Runs the main looper for about the given seconds, opening each activity the app starts; background work
     * (Rx threads, HTTP) gets real time beside it.
     */
    private void follow(int seconds) throws Exception {
        String last = "";
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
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
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                System.out.println("service: " + service.getComponent().getShortClassName());
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
            bridge();
            if (i % 10 == 9) tap();
            String screen = describe();
            if (!screen.equals(last) || i == seconds * 10 - 1) {
                if (!screen.equals(last)) System.out.println("screen: " + screen);
                last = screen;
                snapshot();
            }
        }
    }

    /** The WebView's part: once the bridge page is loaded, hands the service's answer to "android". */
    private void bridge() throws Exception {
        View view = top().findViewById(R.id.webViewForDownloading);
        if (!(view instanceof WebView)) return;
        WebView bridge = (WebView) view;
        if (!String.valueOf(shadowOf(bridge).getLastLoadedUrl()).endsWith("/android_asset/mobile_script.html")) return;
        bridge.loadUrl("about:blank");
        String html;
        try (InputStream in = new URL("http://localhost:8080/android_asset/savefrom_response.html").openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher show = Pattern.compile("sf\\.\\w+\\.show\\((.*)\\);", Pattern.DOTALL).matcher(html);
        if (!show.find()) return;
        System.out.println("bridge: the service's answer goes to the page's \"android\" interface");
        ((NewBrowserFragment.JSInterface) shadowOf(bridge).getJavascriptInterface("android"))
                .getInfo(show.group(1).replace("<\\/", "</"));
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
