// Replacement for PRDownloader's Error (com.mindorks.android:prdownloader, not served here).
package com.downloader;

public class Error {
    private final String serverErrorMessage;

    public Error(String serverErrorMessage) {
        this.serverErrorMessage = serverErrorMessage;
    }

    /** The HTTP status line of a failed response, or the I/O failure's message. */
    public String getServerErrorMessage() { return serverErrorMessage; }
}
