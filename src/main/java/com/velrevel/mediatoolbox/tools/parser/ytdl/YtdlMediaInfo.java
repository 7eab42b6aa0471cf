/*
 * Receives the server's JSON for a page through fastjson, which calls the setters by property
 * name. The getters then give the page's title, thumbnail, media URL, video and caching flags, and
 * its formats.
 */
package com.velrevel.mediatoolbox.tools.parser.ytdl;

import java.util.ArrayList;
import java.util.List;

/**
 * The media that the youtube-dl server found on a page; an empty title means none was found.
 */
public class YtdlMediaInfo {
    private String title;
    private String thumbnail;
    private String url;
    private boolean video;
    private boolean allow_cached;
    /**
     * Starts as an empty list, so getFormats does not return null when the JSON has no formats
     * key.
     */
    private List<YtdlMediaFormat> formats = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isAllow_cached() {
        return allow_cached;
    }

    public void setAllow_cached(boolean allow_cached) {
        this.allow_cached = allow_cached;
    }

    public List<YtdlMediaFormat> getFormats() {
        return formats;
    }

    public void setFormats(List<YtdlMediaFormat> formats) {
        this.formats = formats;
    }
}
