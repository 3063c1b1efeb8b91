// Stand-in for com.galvivik.youtubedl_android.mapper.VideoFormat (one youtube-dl format), with only
// the members the app reads.
package com.galvivik.youtubedl_android.mapper;

public class VideoFormat {
    private String url;
    private String ext;
    private String vcodec;
    private String acodec;
    private String formatNote;
    private int height;
    private long filesize;

    public String getUrl() { return url; }
    public String getExt() { return ext; }
    public String getVcodec() { return vcodec; }
    public String getAcodec() { return acodec; }
    public String getFormatNote() { return formatNote; }
    public int getHeight() { return height; }
    public long getFilesize() { return filesize; }
}
