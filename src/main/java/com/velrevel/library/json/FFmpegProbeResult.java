package com.velrevel.library.json;

import java.util.List;

/**
 * ffprobe's JSON output (-show_error -show_format -show_streams -print_format json); an input
 * that could not be read carries only the error section.
 */
public class FFmpegProbeResult {
    public FFmpegError error;
    public FFmpegFormat format;
    public List<FFmpegStream> streams;

    /**
     * True only when an error section was parsed; format and streams may then be null.
     */
    public boolean hasError() {
        return error != null;
    }

    public FFmpegFormat getFormat() {
        return format;
    }

    public List<FFmpegStream> getStreams() {
        return streams;
    }
}
