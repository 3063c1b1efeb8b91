// Stand-in for com.galvivik.youtubedl_android.mapper.VideoInfo (youtube-dl result), with only the
// members the app reads.
package com.galvivik.youtubedl_android.mapper;

import java.util.List;

public class VideoInfo {
    private List<VideoFormat> formats;
    private String webpageUrl;
    private String ext;
    private String title;
    private String thumbnail;
    private int duration;

    public List<VideoFormat> getFormats() { return formats; }
    public String getWebpageUrl() { return webpageUrl; }
    public String getExt() { return ext; }
    public String getTitle() { return title; }
    public String getThumbnail() { return thumbnail; }
    public int getDuration() { return duration; }
}
