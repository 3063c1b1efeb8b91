/*
 * Starts the video, audio and PDF screens with the kinds of intent another app sends, and checks
 * what each one plays or shows. Each test writes a named file under external storage with file()
 * and launches the screen through open(). It then reads the played URI back through playing() from
 * the injected MediaPlayer, and the title from the screen's TextView. open() clears the app-wide
 * playing flag before every launch, so each screen starts from a not-playing state. The PDF test
 * also drives the main looper by hand to see the download flag reset settle.
 */
package com.galvivik.pro.arch.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import com.galvivik.pro.App;
import com.galvivik.pro.AppTest;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.pdfViewer.PdfViewerActivity;
import com.galvivik.pro.arch.players.player.MediaPlayer;
import com.google.android.exoplayer2.Player;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** VideoPlayerActivity, AudioPlayerActivity and PdfViewerActivity opened by another app's VIEW or SEND intent. */
public class OpenFromOtherAppTest extends AppTest {

    /**
     * Writes 16 bytes under the external storage directory so the file URI points at a real file;
     * the tests check only the URI and the name the screen shows.
     */
    private Uri file(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), new byte[16]);
        return Uri.fromFile(f);
    }

    /**
     * Sets the intent's component to the activity under test, so VIEW and SEND intents with no
     * target reach it. setup() then takes the activity through create, start, resume and visible
     * before it is returned.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        App.Companion.setMediaPlayerIsPlaying(false);
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /**
     * Fails with a message when no player exists, instead of a bare NullPointerException; the URI
     * comes from the current media item's playback properties, which is what the screen handed to
     * the player.
     */
    private static Uri playing() {
        Player player = inject(MediaPlayer.class).getPlayer();
        assertNotNull("a player is prepared", player);
        return player.getCurrentMediaItem().playbackProperties.uri;
    }

    @Test
    public void viewedVideoPlaysItsUri() throws Exception {
        Uri uri = file("shared.mp4");
        Activity a = open(VideoPlayerActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"));
        assertEquals(uri, playing());
        assertEquals("shared.mp4", ((TextView) a.findViewById(R.id.videoTitle)).getText().toString());
    }

    @Test
    public void sentVideoPlaysItsStream() throws Exception {
        Uri uri = file("sent.mp4");
        // ACTION_SEND carries the file in EXTRA_STREAM rather than in the data field, so the
        // screen has to read the extra to find what to play.
        open(VideoPlayerActivity.class, new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals(uri, playing());
    }

    @Test
    public void sentAudioPlaysItsStream() throws Exception {
        Uri uri = file("voice.mp3");
        Activity a = open(AudioPlayerActivity.class, new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals(uri, playing());
        assertEquals("voice.mp3", ((TextView) a.findViewById(R.id.audioTitle)).getText().toString());
    }

    @Test
    public void sharedContentWithoutARowStillPlays() {
        // A content URI the test never creates, so there is no name to show; playback must still
        // start with that URI and the title stays empty, first for audio and then for video.
        Uri audio = Uri.parse("content://media/external/audio/media/404");
        Activity a = open(AudioPlayerActivity.class, new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, audio));
        assertEquals(audio, playing());
        assertEquals("", ((TextView) a.findViewById(R.id.audioTitle)).getText().toString());
        Uri video = Uri.parse("content://media/external/video/media/404");
        open(VideoPlayerActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4"));
        assertEquals(video, playing());
    }

    @Test
    public void viewedPdfShowsItsName() throws Exception {
        Uri uri = file("paper.pdf");
        Activity a = open(PdfViewerActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"));
        assertEquals("paper.pdf", ((TextView) a.findViewById(R.id.pdfTitle)).getText().toString());
        // The screen stays open after loading the named file.
        assertFalse(a.isFinishing());
        // a finished download is shown once and reset, without posting the reset again and again
        App.Companion.getDownloaded().setValue(true);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs at most 50 queued tasks: if resetting the flag kept posting new tasks, the looper
        // would still be busy after 50 and the next assertion would fail instead of the test
        // hanging.
        for (int i = 0; i < 50 && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue(looper.isIdle());
        assertFalse(App.Companion.getDownloaded().getValue());
    }
}
