// Replacement for PRDownloader's DownloadRequest (com.mindorks.android:prdownloader, not served here).
// A request whose status is PAUSED when started resumes its partial file with a Range request.
package com.downloader.request;

import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.Status;

import java.io.File;
import java.util.concurrent.Future;

public class DownloadRequest {
    final String url;
    final String dirPath;
    final String fileName;

    private int downloadId;
    private volatile long downloadedBytes;
    private volatile Status status = Status.UNKNOWN;

    OnProgressListener onProgressListener;
    OnDownloadListener onDownloadListener;

    /** Set by pause or cancel; the transfer loop stops when it sees it. */
    volatile boolean stopRequested;
    volatile boolean cancelRequested;
    volatile Future<?> future;

    DownloadRequest(DownloadRequestBuilder builder) {
        this.url = builder.url;
        this.dirPath = builder.dirPath;
        this.fileName = builder.fileName;
    }

    public int getDownloadId() { return downloadId; }
    public void setDownloadId(int downloadId) { this.downloadId = downloadId; }

    /** Bytes in the file so far; on resume the partial file's real length is used. */
    public long getDownloadedBytes() { return downloadedBytes; }
    public void setDownloadedBytes(long downloadedBytes) { this.downloadedBytes = downloadedBytes; }

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        this.onProgressListener = listener;
        return this;
    }

    /** Starts (or, when PAUSED, resumes) the download in the background and returns its id. */
    public int start(OnDownloadListener listener) {
        this.onDownloadListener = listener;
        if (downloadId == 0) downloadId = Downloads.idFor(url, dirPath, fileName);
        Downloads.start(this);
        return downloadId;
    }

    File file() {
        return new File(dirPath, fileName);
    }
}
