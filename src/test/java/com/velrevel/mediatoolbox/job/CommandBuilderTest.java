/*
 * Checks how CommandBuilder turns a URL followed by key=value options into ffmpeg and ffprobe
 * arguments.
 */
package com.velrevel.mediatoolbox.job;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class CommandBuilderTest {

    @Test
    public void httpHeadersAndRtmpOptionsBecomeInputOptions() {
        List<String> http = Arrays.asList(CommandBuilder.buildProbeArgs(
                "http://127.0.0.1/live.m3u8 http-user-agent=\"Player 1\" http-referer='http://127.0.0.1/'"));
        // Each http- option becomes a -headers pair: the name without http-, a colon, two spaces
        // and the value with its double or single quotes removed.
        assertEquals("-headers", http.get(http.indexOf("user-agent:  Player 1") - 1));
        assertEquals("-headers", http.get(http.indexOf("referer:  http://127.0.0.1/") - 1));
        assertEquals(Arrays.asList("-i", "http://127.0.0.1/live.m3u8", "-show_error"),
                http.subList(http.indexOf("-i"), http.indexOf("-i") + 3));

        List<String> rtmp = Arrays.asList(CommandBuilder.buildRemuxArgs(
                "rtmp://127.0.0.1/app playpath=stream1 app=live swfUrl=http://127.0.0.1/p.swf", "/tmp/out.mkv"));
        // rtmp options go before -i in the order given, with swfUrl lower-cased to -rtmp_swfurl;
        // -i gets the URL alone, without its options.
        assertEquals(Arrays.asList("-y", "-hide_banner", "-v", "quiet",
                "-rtmp_app", "live", "-rtmp_playpath", "stream1", "-rtmp_swfurl", "http://127.0.0.1/p.swf",
                "-i", "rtmp://127.0.0.1/app", "-c", "copy", "-vsync", "1", "-async", "1", "/tmp/out.mkv"), rtmp);

        List<String> raw = Arrays.asList(CommandBuilder.buildProbeArgs("rtmp-raw=rtmp://127.0.0.1/live?id=7&key=abc playpath=s"));
        // With rtmp-raw the whole value, query string included, becomes the input after -i.
        assertEquals("rtmp://127.0.0.1/live?id=7&key=abc", raw.get(raw.indexOf("-i") + 1));
    }
}
