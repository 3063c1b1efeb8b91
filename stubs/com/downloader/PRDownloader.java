// Replacement for PRDownloader's entry point (com.mindorks.android:prdownloader, not served here):
// real HTTP downloads, see request.DownloadRequest.
package com.downloader;

import com.downloader.request.DownloadRequest;
import com.downloader.request.DownloadRequestBuilder;
import com.downloader.request.Downloads;

public final class PRDownloader {
    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static Status getStatus(int downloadId) {
        DownloadRequest request = Downloads.get(downloadId);
        return request != null ? request.getStatus() : Status.UNKNOWN;
    }

    /** Stops a running download and keeps its partial file for a later resume. */
    public static void pause(int downloadId) {
        DownloadRequest request = Downloads.get(downloadId);
        if (request != null) Downloads.pause(request);
    }

    /** Stops a download and deletes its partial file; a completed file is left alone. */
    public static void cancel(int downloadId) {
        DownloadRequest request = Downloads.get(downloadId);
        if (request != null) Downloads.cancel(request);
    }
}
