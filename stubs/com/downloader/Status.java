// Replacement for PRDownloader's Status (com.mindorks.android:prdownloader, not served here).
package com.downloader;

public enum Status {
    RUNNING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    UNKNOWN
}
