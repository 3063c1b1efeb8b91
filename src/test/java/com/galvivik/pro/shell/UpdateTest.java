/*
 * Checks both update paths end to end against a local HTTP server on a free loopback port, which
 * serves a short fixed byte string as the APK. The server's URL goes into remote config and is
 * read back for the tests. The forced path clicks update on ForceUpdateActivity, expects
 * UpdateActivity to be started, then opens it. The prompt path shows UpdateAppInfoDialogFragment
 * over the main screen's browser fragment. Both paths end in assertInstallerGetsApk, which
 * compares the install intent and the bytes on disk with what the server sent.
 */
package com.galvivik.pro.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import androidx.core.content.FileProvider;
import com.galvivik.pro.App;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.forceUpdate.ForceUpdateActivity;
import com.galvivik.pro.arch.forceUpdate.UpdateActivity;
import com.galvivik.pro.arch.main.MainActivity;
import com.galvivik.pro.arch.newApp.NewBrowserFragment;
import com.galvivik.pro.arch.update.UpdateAppInfoDialogFragment;
import com.galvivik.pro.auth.Authentication;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UpdateTest extends ShellTest {
    private static final byte[] APK = "an apk".getBytes(StandardCharsets.UTF_8);
    private HttpServer http;
    private String updateUrl;

    @Before
    public void serveApk() throws Exception {
        // Port 0 lets the OS pick any free port, and the real port is read back from getAddress
        // for the URL; backlog 0 takes the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        http.start();
        remoteConfig("update_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/app.apk");
        FirebaseRemoteConfig config = inject(FirebaseRemoteConfig.class);
        config.fetchAndActivate();
        // The URL comes back out of config after fetchAndActivate, so the tests use the value the
        // config actually holds.
        updateUrl = config.getString("update_url");
        allowStorage();
        // FileProvider keeps its roots in a static cache; each test has its own external storage directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        http.stop(0);
    }

    /** The installer is handed the downloaded APK through the app's FileProvider. */
    private static void assertInstallerGetsApk(Intent install) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.galvivik.pro.vd4fb.provider", install.getData().getAuthority());
        // The path is spelled out here, so a change to the app's download folder or file name must
        // be made here too.
        File apk = new File(Environment.getExternalStorageDirectory(), "Facebook Downloader/downloadHelper.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void forcedUpdateDownloadsTheApkAndOpensTheInstaller() throws Exception {
        ForceUpdateActivity force = open(ForceUpdateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ForceUpdateActivity.class).putExtra("url", updateUrl));
        force.findViewById(R.id.update).performClick();
        // Robolectric only records started activities and does not launch them, so UpdateActivity
        // is opened by hand from the recorded intent.
        Intent update = nextStarted(1000);
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        open(UpdateActivity.class, update);
        // The longer wait leaves room for the real HTTP download before the installer intent shows
        // up.
        assertInstallerGetsApk(nextStarted(5000));
    }

    @Test
    public void updatePromptDownloadsTheApkAndOpensTheInstaller() throws Exception {
        inject(Authentication.class).onboardingShown();
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        idle(500);
        NewBrowserFragment browser = (NewBrowserFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        // As the browser's showUpdateAlert shows it.
        App.Companion.setUpdateUrl(updateUrl);
        UpdateAppInfoDialogFragment info = UpdateAppInfoDialogFragment.newInstance("Bug fixes");
        // The browser fragment is the listener, so the click on update runs the browser's download
        // and install handling.
        info.setListener(browser);
        info.show(browser.getChildFragmentManager(), "updateAppInfo");
        idle(100);
        info.requireView().findViewById(R.id.update).performClick();
        assertInstallerGetsApk(nextStarted(5000));
    }
}
