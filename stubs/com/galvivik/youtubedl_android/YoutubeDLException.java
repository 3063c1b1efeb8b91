// Stand-in for com.galvivik.youtubedl_android.YoutubeDLException (the maker's youtube-dl wrapper,
// not served here), written from the app's calls only.
package com.galvivik.youtubedl_android;

public class YoutubeDLException extends Exception {
    public YoutubeDLException(String message) {
        super(message);
    }
}
