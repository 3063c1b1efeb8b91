/*
 * Tests the rules beneath the browser jobs: how JsonParseHelper turns each host family's JSON into
 * lists of formats, and which replies the page check treats as not found. It also covers which
 * format is taken when no choice is shown, how the quality dialog and grid bind rows and take
 * taps, and how typed text becomes a search or a link. Parser tests call the helper directly. The
 * rest run on the browser screens from BrowserTest and read the stored rows.
 */
package com.galvivik.pro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.galvivik.pro.App;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.newApp.NewBrowserFragment;
import com.galvivik.pro.arch.newApp.ProgressButton;
import com.galvivik.pro.arch.newApp.ResolutionAdapter;
import com.galvivik.pro.arch.newApp.ResolutionDialogFragment;
import com.galvivik.pro.auth.Authentication;
import com.galvivik.pro.helper.JsonParseHelper;
import com.galvivik.pro.model.DownloadObject;
import com.galvivik.pro.model.VideoAndAudioCollection;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the browser jobs rest on: the service's shapes, error markers, default format, links. */
public class BrowserRulesTest extends BrowserTest {

    /**
     * Collects every list the helper passes to its callback; each inner list holds the formats of
     * one item, which is how the host tests below index them.
     */
    private static List<List<DownloadObject>> parse(String host, String json) {
        List<List<DownloadObject>> out = new ArrayList<>();
        new JsonParseHelper(list -> out.addAll(list)).parseJSON(json, host);
        return out;
    }

    @Test
    public void parserReadsTheShapeOfEachHostFamily() {
        // Facebook-style reply: one object with a url array of formats, meta with title and
        // duration, and a thumb, all of which end up on the first format.
        List<List<DownloadObject>> fb = parse("www.facebook.com", "{\"url\":[{\"url\":\"http://h/a.mp4\",\"name\":\"MP4\","
                + "\"subname\":\"720\",\"filesize\":2500000,\"no_audio\":false},{\"url\":\"http://h/b.m4a\",\"name\":\"M4A\","
                + "\"audio\":true}],\"meta\":{\"title\":\"Clip\",\"duration\":\"1:15\"},\"thumb\":\"http://h/t.jpg\"}");
        DownloadObject video = fb.get(0).get(0);
        assertEquals("http://h/a.mp4", video.getUrl());
        assertEquals("MP4", video.getName());
        assertEquals("720", video.getSubName());
        assertEquals(2500000L, (long) video.getFileSize());
        assertFalse(video.isNoAudio());
        assertEquals("Clip", video.getTitle());
        assertEquals("1:15", video.getDuration());
        assertEquals("http://h/t.jpg", video.getImage());
        // A format marked audio comes out as audio only.
        assertTrue(fb.get(0).get(1).getOnlyAudio());

        // The same shape under a YouTube host gives no lists at all.
        assertTrue(parse("www.youtube.com", "{\"url\":[{\"url\":\"u\",\"name\":\"MP4\"}],\"meta\":{\"title\":\"T\"}}").isEmpty());
        // SoundCloud replies with an array of items, and each item becomes its own list: two
        // items, two lists.
        assertEquals(2, parse("soundcloud.com", "[{\"url\":[{\"url\":\"u1\",\"name\":\"MP3\"}],\"meta\":{\"title\":\"A\",\"duration\":\"1:00\"}},"
                + "{\"url\":[{\"url\":\"u2\",\"name\":\"MP3\"}],\"meta\":{\"title\":\"B\",\"duration\":\"2:00\"}}]").size());
        // Here formats sit in an action array, and the URL is read from attr.data-copy instead of
        // a url field.
        DownloadObject tv = parse("www.1tv.ru", "[{\"action\":[{\"name\":\"MP4\",\"subname\":\"480\",\"attr\":"
                + "{\"data-copy\":\"http://h/1.mp4\"}}],\"meta\":{\"title\":\"N\"},\"thumb\":\"t\"}]").get(0).get(0);
        assertEquals("http://h/1.mp4", tv.getUrl());
        assertEquals("480", tv.getSubName());
        DownloadObject ntv = parse("www.ntv.ru", "{\"url\":[{\"url\":\"http://h/n.mp4\",\"name\":\"MP4\",\"subname\":\"360\"}],"
                + "\"meta\":{\"title\":\"N\",\"duration\":\"2:00\"},\"thumb\":\"//h/t.jpg\"}").get(0).get(0);
        // A protocol-relative thumb starting with // gets http: in front.
        assertEquals("http://h/t.jpg", ntv.getImage());
        assertEquals("2:00", ntv.getDuration());
        // The action shape also arrives as a single object rather than an array.
        DownloadObject vesti = parse("www.vesti.ru", "{\"action\":[{\"name\":\"MP4\",\"subname\":\"720\",\"attr\":"
                + "{\"data-copy\":\"http://h/v.mp4\"}}],\"meta\":{\"title\":\"V\"},\"thumb\":\"t\"}").get(0).get(0);
        assertEquals("http://h/v.mp4", vesti.getUrl());
        assertEquals("V", vesti.getTitle());
    }

    @Test
    public void aSecondParseOnOneHelperGivesOnlyItsOwnFormats() {
        List<List<DownloadObject>> last = new ArrayList<>();
        JsonParseHelper helper = new JsonParseHelper(list -> { last.clear(); last.addAll(list); });
        helper.parseJSON("{\"url\":[{\"url\":\"http://h/a.mp4\",\"name\":\"MP4\"}],\"meta\":{\"title\":\"A\"}}", "www.facebook.com");
        helper.parseJSON("{\"url\":[{\"url\":\"http://h/b.mp4\",\"name\":\"MP4\"}],\"meta\":{\"title\":\"B\"}}", "www.facebook.com");
        // The callback clears before adding, so one list holding only b.mp4 shows the second parse
        // did not carry the first parse's format along.
        assertEquals(1, last.size());
        assertEquals(1, last.get(0).size());
        assertEquals("http://h/b.mp4", last.get(0).get(0).getUrl());
    }

    @Test
    public void eachErrorMarkerShowsNotFound() throws Exception {
        openMain();
        ProgressButton button = view(R.id.newDownLoadButton);
        String[] markers = {"{\"blacklist\":true}", "offline live stream", "login required", "video unplayable",
                "country restriction", "country binding", "The download link not found"};
        String ok = "{\"url\":[{\"url\":\"http://h/a.mp4\",\"name\":\"MP4\",\"subname\":\"720\"}],\"meta\":{\"title\":\"T\"}}";
        // The JavaScript interface registered under the name android on the hidden download web
        // view; calling getInfo on it feeds a reply to the screen as the page would.
        NewBrowserFragment.JSInterface js = (NewBrowserFragment.JSInterface)
                shadowOf((WebView) view(R.id.webViewForDownloading)).getJavascriptInterface("android");
        // One pass per marker plus a final pass. Pass 0 sends the blacklist object as it is,
        // passes 1 to 6 wrap each marker as an err field, and pass 7 sends a valid reply, which
        // must bring back the download label.
        for (int i = 0; i <= markers.length; i++) {
            // A different query each pass makes each shared page a new link.
            share(page("/video.html?" + i));
            js.getInfo(i == 0 ? markers[0] : i < markers.length ? "{\"err\":\"" + markers[i] + "\"}" : ok);
            String expected = activity.getString(i < markers.length ? R.string.no_video_found : R.string.download_video);
            assertTrue(i < markers.length ? markers[i] : "no marker", waitFor(() -> expected.equals(
                    ((TextView) button.findViewById(R.id.button_text)).getText().toString()), 5000));
        }
    }

    @Test
    public void highestFormatWithAudioIsTheDefaultAndRemoteConfigOffersTheChoice() throws Exception {
        // With the resolution choice off, a tap queues the default format at once.
        App.Companion.setShowResolution(false);
        openMain();
        share(page("/three.html"));
        ProgressButton button = view(R.id.newDownLoadButton);
        assertTrue(runBridgeUntil(button::isEnabled));
        button.performClick();
        List<DownloadObject>[] rows = new List[1];
        assertTrue(waitFor(() -> !(rows[0] = stored()).isEmpty(), 5000));
        // The highest format that has audio, high.mp4, is the one queued.
        assertEquals(page("/high.mp4"), rows[0].get(0).getUrl());

        App.Companion.setShowResolution(true);
        // With the flag on, the same tap opens the quality dialog instead.
        button.performClick();
        idle(300);
        ResolutionDialogFragment dialog = (ResolutionDialogFragment)
                browser().getChildFragmentManager().findFragmentByTag("resolutionDialog");
        assertNotNull("remote config turns the quality dialog on", dialog);
        RecyclerView rv = dialog.requireView().findViewById(R.id.recycleView);
        assertEquals(4, rv.getAdapter().getItemCount());
        // the page lists 720 before 1080: the row titled HD is the 1080 one
        assertEquals(page("/high.mp4"), ((ResolutionAdapter) rv.getAdapter()).getItems().get(0).getUrl());
        // Measuring and laying out the list creates the view holders that
        // findViewHolderForAdapterPosition returns.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // a row that showed the watch entry shows a format's title and size again when bound to one
        ResolutionAdapter.ViewHolder row = (ResolutionAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(1);
        ((ResolutionAdapter) rv.getAdapter()).onBindViewHolder(row, 3);
        ((ResolutionAdapter) rv.getAdapter()).onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.watch).getVisibility());
        // the low format is named "360p" by the page
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(waitFor(() -> stored().stream().anyMatch(r -> r.getUrl().equals(page("/low.mp4"))), 5000));
        // The flag lives on App's companion and outlasts this test, so it is set back to off.
        App.Companion.setShowResolution(false);
    }

    @Test
    public void qualityGridTakesUnnamedVideosAndNoTapOnItsFillerCells() {
        Context context = RuntimeEnvironment.getApplication();
        com.galvivik.pro.arch.selectResolution.adapter.ResolutionAdapter grid =
                new com.galvivik.pro.arch.selectResolution.adapter.ResolutionAdapter(context, inject(Authentication.class));
        List<DownloadObject> videos = new ArrayList<>();
        // Four videos with no subname and no size, named only MP4.
        for (int i = 0; i < 4; i++) {
            videos.add(new DownloadObject("host", "T", "1:00", null, null, 0L, false, "http://h/" + i + ".mp4", "MP4", null));
        }
        // No audio formats, so the grid holds just the four videos.
        grid.setItems(new VideoAndAudioCollection(videos, new ArrayList<>()));
        List<DownloadObject> picked = new ArrayList<>();
        // Both listener paths add to picked, so a tap is seen whether or not the format leads to
        // payment.
        grid.setListener(new com.galvivik.pro.arch.selectResolution.adapter.ResolutionAdapter.ResolutionAdapterListener() {
            @Override
            public void resolutionSelected(DownloadObject obj) {
                picked.add(obj);
            }

            @Override
            public void showPaymentDialog(DownloadObject obj) {
                picked.add(obj);
            }
        });
        RecyclerView rv = new RecyclerView(context);
        // Three columns: four videos fill one row and one cell of the next, so adapter position 4
        // is a cell with no video behind it.
        rv.setLayoutManager(new GridLayoutManager(context, 3));
        rv.setAdapter(grid);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertTrue("a filler cell takes no tap", picked.isEmpty());
        rv.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Position 3 is the fourth video, and its tap reaches the listener with that video.
        assertEquals("http://h/3.mp4", picked.get(0).getUrl());
    }

    @Test
    public void wordsBecomeASearchAndLinksAreTakenFromText() throws Exception {
        openLinkPage();
        WebView hidden = view(R.id.webView);
        TextView search = view(R.id.urlSearch);
        // Plain words go to Google search in the hidden web view, with the space encoded as %20.
        search.setText("cute cats");
        assertTrue(waitFor(() -> "https://www.google.com//search?q=cute%20cats".equals(shadowOf(hidden).getLastLoadedUrl()), 3000));
        // A link inside other text is cut out and loaded on its own.
        search.setText("look at " + page("/video.html") + " now");
        assertTrue(waitFor(() -> page("/video.html").equals(shadowOf(hidden).getLastLoadedUrl()), 3000));
    }
}
