package com.galvivik.pro.shell;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.galvivik.pro.AppTest;
import com.galvivik.pro.arch.splash.SplashScreenActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Helpers of the app-shell tests: the remote config server's values, the activity the app opens next. */
public abstract class ShellTest extends AppTest {
    private final String configFile = System.getProperty(FirebaseRemoteConfig.FILE_PROPERTY);

    @After
    public void restoreRemoteConfig() {
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, configFile);
    }

    /** Lets the remote config server answer the given key with another value (from the next fetch on). */
    protected void remoteConfig(String key, Object value) throws Exception {
        String current = System.getProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(current).toPath()), StandardCharsets.UTF_8));
        json.put(key, value);
        File file = File.createTempFile("remote-config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
    }

    /** The activity the app starts next, waiting for it while background work goes on. */
    protected static Intent nextStarted(long millis) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        assertNotNull("the app opens the next screen", next[0]);
        return next[0];
    }

    /** Starts the launcher activity as the launcher does and returns the screen it opens. */
    protected static Intent launch() throws InterruptedException {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return nextStarted(5000);
    }

    /** Runs a database call off the main thread, as the app does, and returns its result. */
    protected static <T> T db(Callable<T> call) {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }
}
