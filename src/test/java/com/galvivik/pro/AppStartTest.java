/*
 * Starts the app under Robolectric and checks its first moments. One test checks that the stored
 * id parses as a UUID, that a first-run event is logged, and that a stored reminder appears in
 * App's notifications. The others launch the splash and check which activity it opens depending on
 * the onboarding flag and the remote config, and that a failed remote config fetch still lets the
 * splash go on. The last test checks that, without a network, the splash waits and shows a notice
 * until a connectivity broadcast reports a connection.
 */
package com.galvivik.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.galvivik.pro.arch.main.MainActivity;
import com.galvivik.pro.arch.newApp.NewBrowserFragment;
import com.galvivik.pro.arch.onboarding.OnboardingActivity;
import com.galvivik.pro.arch.splash.SplashScreenActivity;
import com.galvivik.pro.auth.Authentication;
import com.galvivik.pro.db.LogsDatabaseDatabase;
import com.galvivik.pro.db.NotificationsDatabase;
import com.galvivik.pro.model.Log;
import com.galvivik.pro.model.NotificationModel;
import com.galvivik.pro.shell.ShellTest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AppStartTest extends ShellTest {

    @Test
    public void appStartsWithInstallIdFirstRunEventAndStoredReminders() throws Exception {
        // UUID.fromString throws on a malformed string, so this line on its own fails the test
        // unless the id is a UUID.
        UUID.fromString(inject(Authentication.class).getId());
        // The first-run event is written in the background, so the logs table is polled for up to
        // 3 seconds instead of being read once.
        assertTrue(waitFor(() -> db(() -> inject(LogsDatabaseDatabase.class).logsDao().getFirebaseLogs().blockingGet())
                .stream().map(Log::getEvent).anyMatch("app_first-run"::equals), 3000));

        // A reminder with id 4 is inserted straight into the database. The app must then surface
        // it as the first entry of App's notifications within 3 seconds, without any further call
        // from the test.
        db(() -> inject(NotificationsDatabase.class).notificationsDao()
                .addNotification(new NotificationModel(4, "a.mp4", "/sdcard/a.mp4")).blockingGet());
        assertTrue(waitFor(() -> App.Companion.getNotifications() != null
                && !App.Companion.getNotifications().isEmpty()
                && App.Companion.getNotifications().get(0).getId() == 4, 3000));
    }

    @Test
    public void firstRunOpensOnboardingWhenRemoteConfigSaysSo() throws Exception {
        // With the onboarding flag still unset and the default remote config, the splash goes to
        // onboarding.
        assertEquals(OnboardingActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void splashOpensMainScreenWithItsBrowser() throws Exception {
        // Once onboarding is marked as shown, the splash skips it and opens the main screen.
        inject(Authentication.class).onboardingShown();
        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Idling lets the activity's fragment transactions finish before the content container is
        // inspected.
        idle(500);
        Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(current instanceof NewBrowserFragment);
        assertTrue(current.isVisible());
    }

    @Test
    public void firstRunGoesToMainScreenWhenRemoteConfigTurnsOnboardingOff() throws Exception {
        // When the remote config turns off OnboardingShowOnStart, even a first run skips
        // onboarding.
        remoteConfig("OnboardingShowOnStart", false);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void splashGoesOnWhenTheRemoteConfigFetchFails() throws Exception {
        File broken = File.createTempFile("remote-config", ".json");
        broken.deleteOnExit();
        Files.write(broken.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        // The system property points FirebaseRemoteConfig at a file that is not JSON. The only
        // requirement is that the splash still starts some next activity.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, broken.getPath());
        assertNotNull(launch());
    }

    @Test
    public void withoutConnectionSplashShowsNoticeAndGoesOnOnceConnected() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // After 6 seconds of virtual time, the notice must be showing and no activity may have
        // been started.
        idle(6000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.noInternet).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A connected Wi-Fi network is reported and CONNECTIVITY_ACTION is broadcast, and the
        // splash must then start an activity within 3 seconds.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(nextStarted(3000));
    }
}
