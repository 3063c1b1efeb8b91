/*
 * Robolectric tests of the app's reminder alarms and notifications. First start must schedule
 * three open-app reminders, and a fired one must post a notification opening the main screen. A
 * file reminder must fire after a day and open the files tab. Turning the file reminder off in
 * remote config must clear stored reminders and their alarms. The download-complete notification's
 * play button must start the video player. Alarms are read from Robolectric's alarm manager shadow
 * and fired by hand, and notifications are read from its notification manager shadow.
 */
package com.galvivik.pro.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import androidx.core.app.NotificationCompat;
import com.galvivik.pro.App;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.fileManager.FileManagerFragment;
import com.galvivik.pro.arch.main.MainActivity;
import com.galvivik.pro.arch.players.VideoPlayerActivity;
import com.galvivik.pro.auth.Authentication;
import com.galvivik.pro.db.NotificationsDao;
import com.galvivik.pro.db.NotificationsDatabase;
import com.galvivik.pro.helper.NotificationHelper;
import com.galvivik.pro.model.DownloadObject;
import com.galvivik.pro.model.NotificationModel;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class RemindersTest extends ShellTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void onboarded() {
        inject(Authentication.class).onboardingShown();
        allowStorage();
    }

    private List<ScheduledAlarm> alarms() {
        // The alarms set on the alarm manager shadow and still scheduled.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static Intent broadcast(ScheduledAlarm alarm) {
        // The broadcast intent the alarm's PendingIntent wraps, as saved by the shadow.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private Notification posted() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Asserts exactly one notification is posted, so a duplicate or a missing one fails here.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The user taps the notification: the screen it opens. */
    private static Intent tap(android.app.PendingIntent intent) throws Exception {
        // Sending the content PendingIntent starts its activity, which the shadow records as the
        // next started one.
        intent.send();
        return nextStarted(1000);
    }

    @Test
    public void openAppRemindersAreSetOnFirstStartAndPostANotificationThatOpensTheApp() throws Exception {
        // Taken before launch, so each offset is slightly over whole days. 3 days plus some
        // milliseconds, divided by DAY, rounds to 3.
        long now = System.currentTimeMillis();
        launch();
        List<ScheduledAlarm> set = alarms();
        assertEquals(3, set.size());
        for (ScheduledAlarm a : set) assertEquals("name", broadcast(a).getStringExtra("name"));
        List<Long> days = set.stream().map(a -> Math.round((a.triggerAtTime - now) / (double) DAY)).sorted()
                .collect(Collectors.toList());
        // Reminders at 3, 7 and 14 days, sorted because the shadow's order is not assumed.
        assertEquals(List.of(3L, 7L, 14L), days);

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(set.get(0));
        idle(100);
        Notification n = posted();
        assertEquals(app.getString(R.string.download_video), n.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), tap(n.contentIntent).getComponent().getClassName());

        // A second launch must keep the same alarm count, so the reminders are not added again.
        int left = alarms().size();
        launch();
        assertEquals("set once per install", left, alarms().size());
    }

    @Test
    public void unopenedFileReminderOpensTheFilesTab() throws Exception {
        launch();
        inject(NotificationHelper.class).setFileAlarm("clip.mp4", "/sdcard/Facebook Downloader/clip.mp4", 1, 1);
        // The file reminder is told apart from the open-app ones by its local_notif_id extra,
        // which is 1 here.
        ScheduledAlarm alarm = alarms().stream().filter(a -> broadcast(a).getIntExtra("local_notif_id", -1) == 1)
                .findFirst().orElseThrow();
        // Due one day from now, within a 60-second tolerance.
        assertEquals(DAY, alarm.triggerAtTime - System.currentTimeMillis(), 60_000);

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        idle(100);
        Notification n = posted();
        assertEquals("You have not opened clip.mp4 yet", n.extras.getString(NotificationCompat.EXTRA_TEXT));

        // Opening the main screen with the tapped intent must show the file manager in the content
        // container.
        MainActivity main = open(MainActivity.class, tap(n.contentIntent));
        idle(500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof FileManagerFragment);
    }

    @Test
    public void remindersTurnedOffInRemoteConfigAreRemoved() throws Exception {
        launch();
        NotificationsDao dao = inject(NotificationsDatabase.class).notificationsDao();
        // Two reminder rows are stored on a worker thread, chained with andThen so both finish
        // before blockingGet returns.
        db(() -> dao.addNotification(new NotificationModel(1, "a.mp4", "/sdcard/a.mp4"))
                .andThen(dao.addNotification(new NotificationModel(2, "b.mp4", "/sdcard/b.mp4"))).blockingGet());
        // As DownloadService does: the one live alarm is the newest reminder's.
        inject(NotificationHelper.class).setFileAlarm("b.mp4", "/sdcard/b.mp4", 2, 1);
        // Waits until App's in-memory notification list holds both rows before the config changes.
        assertTrue(waitFor(() -> App.Companion.getNotifications() != null && App.Companion.getNotifications().size() == 2, 3000));

        JSONObject push = new JSONObject();
        push.put("fileDidNotOpen", DAY).put("enabled", false)
                .put("pushLanguage", new JSONObject().put("en", "%filename").put("ru", "%filename"));
        // The new value applies from the next fetch, so launch runs again after it.
        remoteConfig("pushAbandonedFile", push.toString());
        launch();
        // The stored rows must empty and no alarm with a local_notif_id extra may remain.
        assertTrue(waitFor(() -> db(() -> dao.getNotifications().blockingFirst()).isEmpty(), 3000));
        assertFalse(alarms().stream().anyMatch(a -> broadcast(a).hasExtra("local_notif_id")));
    }

    @Test
    public void downloadCompleteNotificationPlaysTheFileAndOpensTheApp() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Facebook Downloader/clip.mp4");
        DownloadObject obj = new DownloadObject("facebook.com", "Clip", "10", null, "720", 10L, false,
                "http://127.0.0.1/clip.mp4", "mp4", null);
        obj.setFileName(file.getPath());
        // The main screen is flagged as paused before the notification is shown.
        App.Companion.setMainIsPaused(true);
        inject(NotificationHelper.class).showDownloadCompleteNotification(app.getString(R.string.download_completed), "clip.mp4", obj);
        Notification n = posted();

        // contentView is a RemoteViews; apply inflates it into real views so its play button can
        // be clicked.
        View content = n.contentView.apply(app, new FrameLayout(app));
        content.findViewById(R.id.imageButton).performClick();
        Intent play = nextStarted(1000);
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The tapped file must be first in App's video list handed to the player.
        assertEquals(file.getPath(), App.Companion.getVideos().get(0).getPath());

        // The content tap must open a component of this app's own package.
        Intent launcher = tap(n.contentIntent);
        assertEquals(app.getPackageName(), launcher.getComponent().getPackageName());
    }
}
