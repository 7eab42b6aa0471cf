package com.velrevel.library.json;

/**
 * The format section: duration in seconds (0 when the input has none, as a live stream) and size
 * in bytes.
 */
public class FFmpegFormat {
    public double duration;
    /**
     * Both fields stay 0 when the JSON leaves them out.
     */
    public long size;
}
