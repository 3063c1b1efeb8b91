// Stand-in for com.galvivik.youtubedl_android.YoutubeDL (the maker's youtube-dl wrapper, not served
// here): there is no extractor, so getInfo always fails and callers fall back to the web service.
package com.galvivik.youtubedl_android;

import android.app.Application;

import com.galvivik.youtubedl_android.mapper.VideoInfo;

public class YoutubeDL {
    public enum UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    private static final YoutubeDL INSTANCE = new YoutubeDL();

    private boolean initialized;

    private YoutubeDL() {
    }

    public static YoutubeDL getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application application) throws YoutubeDLException {
        initialized = true;
    }

    /** Nothing to update: there is no bundled extractor. */
    public UpdateStatus updateYoutubeDL(Application application) throws YoutubeDLException {
        if (!initialized) throw new YoutubeDLException("instance not initialized");
        return UpdateStatus.ALREADY_UP_TO_DATE;
    }

    public VideoInfo getInfo(String url) throws YoutubeDLException {
        throw new YoutubeDLException("no extractor available for " + url);
    }
}
