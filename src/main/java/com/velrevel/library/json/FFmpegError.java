package com.velrevel.library.json;

/**
 * The error section ffprobe writes when the input cannot be opened.
 */
public class FFmpegError {
    /**
     * The error number ffprobe reports; string holds its message.
     */
    public int code;
    public String string;
}
