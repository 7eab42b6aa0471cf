/*
 * Maps one entry of ffprobe's streams array; compare codec_type with the CodecType constants.
 */
package com.velrevel.library.json;

public class FFmpegStream {
    public String codec_type;
    public String codec_name;

    /**
     * The codec_type values ffprobe writes.
     */
    public static class CodecType {
        public static final String AUDIO = "audio";
        public static final String VIDEO = "video";
    }
}
