// Replacement for PRDownloader's Progress (com.mindorks.android:prdownloader, not served here).
// totalBytes is -1 when the server gives no length.
package com.downloader;

public class Progress {
    private final long currentBytes;
    private final long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }

    public long getCurrentBytes() { return currentBytes; }
    public long getTotalBytes() { return totalBytes; }
}
