package com.velrevel.mediatoolbox.tools.wrapper;

/**
 * FFmpegWrapper runs one command at a time.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {

    /**
     * Thrown by FFmpegWrapper.start while an earlier command has not finished.
     */
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
