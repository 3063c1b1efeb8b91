// Part of the PRDownloader replacement (com.mindorks.android:prdownloader, not served here): the
// running requests by id and the HTTP transfer (HttpURLConnection) on background threads; the
// listeners are called on the main thread.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.Progress;
import com.downloader.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Downloads {
    private static final int TIMEOUT_MS = 20_000;
    private static final long PROGRESS_INTERVAL_MS = 100;

    private static final Map<Integer, DownloadRequest> REQUESTS = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Unlike PRDownloader, whose pool is bounded and ordered by priority, this cached pool starts
     * threads as needed with no limit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "PRDownloader");
        thread.setDaemon(true);
        return thread;
    });

    private Downloads() {
    }

    public static DownloadRequest get(int downloadId) {
        return REQUESTS.get(downloadId);
    }

    /** Same url, folder and name give the same id, so a stored id finds its download again. */
    static int idFor(String url, String dirPath, String fileName) {
        int id = (url + File.separator + dirPath + File.separator + fileName).hashCode();
        return id == 0 || id == -1 ? 1 : id;
    }

    static synchronized void start(DownloadRequest request) {
        boolean resume = request.getStatus() == Status.PAUSED;
        DownloadRequest previous = REQUESTS.put(request.getDownloadId(), request);
        if (previous != null && previous != request && previous.getStatus() == Status.RUNNING) {
            pause(previous);
        }
        request.stopRequested = false;
        request.cancelRequested = false;
        request.setStatus(Status.RUNNING);
        request.future = EXECUTOR.submit(() -> {
            if (previous != null && previous != request) awaitStopped(previous);
            transfer(request, resume);
        });
    }

    public static synchronized void pause(DownloadRequest request) {
        if (request.getStatus() != Status.RUNNING) return;
        request.stopRequested = true;
        request.setStatus(Status.PAUSED);
    }

    public static synchronized void cancel(DownloadRequest request) {
        REQUESTS.remove(request.getDownloadId(), request);
        if (request.getStatus() == Status.COMPLETED || request.getStatus() == Status.CANCELLED) return;
        request.stopRequested = true;
        request.cancelRequested = true;
        request.setStatus(Status.CANCELLED);
        // The partial file goes once the transfer (if any) has let go of it.
        EXECUTOR.execute(() -> {
            awaitStopped(request);
            request.file().delete();
        });
    }

    private static void awaitStopped(DownloadRequest request) {
        if (request.future == null) return;
        try {
            request.future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
            // the transfer reports its own failures
        }
    }

    private static void transfer(DownloadRequest request, boolean resume) {
        HttpURLConnection connection = null;
        try {
            File file = request.file();
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            long existing = resume && file.isFile() ? file.length() : 0;

            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (existing > 0) connection.setRequestProperty("Range", "bytes=" + existing + "-");
            int code = connection.getResponseCode();
            if (code == 416 && existing > 0) {
                // Nothing left past the bytes already on disk: the file is whole.
                request.setDownloadedBytes(existing);
                finish(request, existing, existing);
                return;
            }
            if (code < 200 || code >= 300) {
                fail(request, "HTTP " + code + (connection.getResponseMessage() != null ? " " + connection.getResponseMessage() : ""));
                return;
            }
            boolean append = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            long done = append ? existing : 0;
            long length = contentLength(connection);
            long total = length < 0 ? -1 : done + length;
            request.setDownloadedBytes(done);

            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while (!request.stopRequested && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    request.setDownloadedBytes(done);
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        reportProgress(request, done, total);
                    }
                }
            }
            if (request.stopRequested) return;
            finish(request, done, total < 0 ? done : total);
        } catch (IOException e) {
            if (!request.stopRequested) fail(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static long contentLength(HttpURLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value == null) return -1;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void reportProgress(DownloadRequest request, long current, long total) {
        Progress progress = new Progress(current, total);
        MAIN.post(() -> {
            if (!request.stopRequested && request.onProgressListener != null) {
                request.onProgressListener.onProgress(progress);
            }
        });
    }

    private static void finish(DownloadRequest request, long current, long total) {
        synchronized (Downloads.class) {
            if (request.stopRequested) return;
            request.setStatus(Status.COMPLETED);
        }
        if (total > 0) reportProgress(request, current, total);
        MAIN.post(() -> {
            if (request.onDownloadListener != null) request.onDownloadListener.onDownloadComplete();
        });
    }

    private static void fail(DownloadRequest request, String message) {
        synchronized (Downloads.class) {
            if (request.stopRequested) return;
            REQUESTS.remove(request.getDownloadId(), request);
            request.setStatus(Status.UNKNOWN);
        }
        MAIN.post(() -> {
            if (request.onDownloadListener != null) request.onDownloadListener.onError(new Error(message));
        });
    }
}
