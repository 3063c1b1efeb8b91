package com.galvivik.pro.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galvivik.pro.db.DownloadsDatabase;
import com.galvivik.pro.model.DownloadObject;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.List;
import static org.junit.Assert.assertEquals;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import com.galvivik.pro.AppKt;
import com.galvivik.pro.AppTest;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.main.MainActivity;
import com.galvivik.pro.arch.newApp.NewBrowserFragment;
import com.galvivik.pro.auth.Authentication;
import com.galvivik.pro.services.DownloadService;
import com.galvivik.pro.services.Server;
import fi.iki.elonen.NanoHTTPD;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Runs the browser screens as the app opens them (MainActivity, storage allowed), with pages served at a
 * handled host (www.facebook.com, mapped to loopback by stubs/hosts) and does the WebView's part of the bridge:
 * it reads the iframe page from the app's own Server and hands the argument of sf.*.show(...) to the
 * registered "android" JavaScript interface.
 */
@Config(qualifiers = "w411dp-h891dp")
public abstract class BrowserTest extends AppTest {
    static final byte[] CLIP = new byte[300_000];
    protected Pages pages;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startPages() throws IOException {
        for (int i = 0; i < CLIP.length; i++) CLIP[i] = (byte) i;
        pages = new Pages();
        pages.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        server().setSfResponse(null);
    }

    @After
    public void stopPages() {
        pages.stop();
    }

    protected String page(String path) {
        return "http://www.facebook.com:" + pages.getListeningPort() + path;
    }

    protected NewBrowserFragment openMain() throws Exception {
        inject(Authentication.class).onboardingShown();
        allowStorage();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
        return browser();
    }

    protected NewBrowserFragment browser() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(f instanceof NewBrowserFragment);
        return (NewBrowserFragment) f;
    }

    protected <T extends View> T view(int id) {
        return browser().requireView().findViewById(id);
    }


    protected void openLinkPage() throws Exception {
        openMain();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.menu_item_browser);
        idle(500);
        assertEquals(1, browser().getCurrentPage());
    }

    /** Opens the paste-link page, pastes the link and waits for the list of formats. */
    protected void pasteLink(String link) throws Exception {
        openLinkPage();
        ((TextView) view(R.id.urlSearch)).setText(link);
        idle(400);
        RecyclerView list = view(R.id.linkRecycleView);
        assertTrue("formats listed", runBridgeUntil(() -> list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null));
    }

    /** A link shared into the running app, as Android hands it to the singleTask MainActivity. */
    protected void share(String link) {
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
        idle(100);
    }

    /** Pastes the video page's link, taps its format and starts the download service from the intent the app sent. */
    protected ServiceController<DownloadService> startQueuedDownload() throws Exception {
        pasteLink(page("/video.html"));
        RecyclerView list = view(R.id.linkRecycleView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon).performClick();
        Intent[] started = new Intent[1];
        assertTrue("the browser starts the download service", waitFor(() ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null, 5000));
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started[0]).create();
        service.startCommand(0, 1);
        return service;
    }

    /** Where the download service saves the video page's clip. */
    protected static File clipFile() {
        return new File(Environment.getExternalStorageDirectory() + AppKt.getDOWNLOAD_DIRECTORY(), "Holiday clip.MP4");
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected static List<DownloadObject> stored() {
        return inject(DownloadsDatabase.class).downloadsDao().getDownloads().blockingFirst();
    }

    /** The WebView's part: waits for the bridge page to be loaded and hands the service's result to "android". */
    /** Does the WebView's part for each bridge page loaded until the condition holds (or about 20 s pass). */
    protected boolean runBridgeUntil(java.util.function.BooleanSupplier condition) throws Exception {
        return waitFor(() -> {
            bridgeOnce();
            return condition.getAsBoolean();
        }, 20000);
    }

    /** Hands a loaded bridge page's result to "android"; false when the bridge has loaded nothing new. */
    protected boolean bridgeOnce() {
        WebView bridge = view(R.id.webViewForDownloading);
        if (!String.valueOf(shadowOf(bridge).getLastLoadedUrl()).endsWith("/android_asset/mobile_script.html")) {
            return false;
        }
        bridge.loadUrl("about:blank");
        Server server = server();
        assertTrue(get(server, "/android_asset/mobile_script.html").contains("/android_asset/savefrom_response.html"));
        String html = get(server, "/android_asset/savefrom_response.html");
        Matcher m = Pattern.compile("sf\\.\\w+\\.show\\((.*)\\);", Pattern.DOTALL).matcher(html);
        assertTrue(html, m.find());
        Object js = shadowOf(bridge).getJavascriptInterface("android");
        ((NewBrowserFragment.JSInterface) js).getInfo(m.group(1).replace("<\\/", "</"));
        return true;
    }

    static Server server() {
        try {
            return Server.Companion.getServer();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A GET of the app's Server, in process (no port shared with anything else). */
    static String get(Server server, String uri) {
        NanoHTTPD.IHTTPSession session = (NanoHTTPD.IHTTPSession) Proxy.newProxyInstance(
                BrowserTest.class.getClassLoader(), new Class<?>[] {NanoHTTPD.IHTTPSession.class},
                (p, method, args) -> method.getName().equals("getUri") ? uri
                        : method.getName().equals("getMethod") ? NanoHTTPD.Method.GET : null);
        try (InputStream in = server.serve(session).getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The pages of the handled host: a video page, a page without video, and the media file (ranges served). */
    static class Pages extends NanoHTTPD {
        static final int HELD_AT = 100_000;
        /** While set and not released, a GET of /clip.mp4 stops after its first HELD_AT bytes (a slow transfer). */
        volatile CountDownLatch hold;

        Pages() {
            super("127.0.0.1", 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            switch (session.getUri()) {
                case "/video.html":
                    return newFixedLengthResponse(Response.Status.OK, "text/html",
                            "<html><head><title>Holiday clip</title><meta property=\"og:image\" content=\"/thumb.jpg\">"
                                    + "</head><body><video data-duration=\"75\" height=\"720\">"
                                    + "<source src=\"/clip.mp4\" type=\"video/mp4\"></video></body></html>");
                case "/text.html":
                    return newFixedLengthResponse(Response.Status.OK, "text/html",
                            "<html><head><title>Just text</title></head><body>No media here</body></html>");
                case "/three.html":
                    return newFixedLengthResponse(Response.Status.OK, "text/html",
                            "<html><head><title>Three sizes</title></head><body><video>"
                                    + "<source src=\"/mid.mp4\" size=\"720\"><source src=\"/high.mp4\" size=\"1080\">"
                                    + "<source src=\"/low.mp4\" size=\"360p\"></video></body></html>");
                case "/clip.mp4":
                    String range = session.getHeaders().get("range");
                    if (range != null) {
                        int from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                        Response part = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "video/mp4",
                                new ByteArrayInputStream(CLIP, from, CLIP.length - from), CLIP.length - from);
                        part.addHeader("Content-Range", "bytes " + from + "-" + (CLIP.length - 1) + "/" + CLIP.length);
                        return part;
                    }
                    CountDownLatch held = session.getMethod() == Method.GET ? hold : null;
                    return newFixedLengthResponse(Response.Status.OK, "video/mp4", new ByteArrayInputStream(CLIP) {
                        @Override
                        public synchronized int read(byte[] b, int off, int len) {
                            if (held != null && pos >= HELD_AT) {
                                try {
                                    held.await(30, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                }
                            }
                            return super.read(b, off, held != null && pos < HELD_AT ? Math.min(len, HELD_AT - pos) : len);
                        }
                    }, CLIP.length);
                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            }
        }
    }
}
