package com.velrevel.mediatoolbox.tools.wrapper;

/**
 * The ffmpeg executables cannot be started on this machine.
 */
public class FFmpegNotSupportedException extends Exception {

    /**
     * The cause is the IOException from starting the executable.
     */
    public FFmpegNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
