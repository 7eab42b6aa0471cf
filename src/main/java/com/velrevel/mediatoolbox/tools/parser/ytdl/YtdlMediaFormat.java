/*
 * Holds one entry of the formats list in the server's JSON; fastjson fills it through the setters,
 * matched by property name.
 */
package com.velrevel.mediatoolbox.tools.parser.ytdl;

/**
 * One downloadable format of the media found on a page.
 */
public class YtdlMediaFormat {
    private String url;
    private String label;
    private boolean video;
    private boolean allow_cached;
    private boolean primary;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public void setAllow_cached(boolean allow_cached) {
        this.allow_cached = allow_cached;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
