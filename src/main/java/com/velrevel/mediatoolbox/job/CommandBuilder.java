/*
 * Builds ffmpeg and ffprobe argument arrays for streaming, remuxing, segmenting, screenshots and
 * probing. Each build method appends fixed global flags, then calls addInputArgs for the input
 * part, then appends output options and the target. addInputArgs calls buildInputArgs, which turns
 * HTTP header parameters or RTMP extras parsed from the source string into options ending in -i.
 * When neither parser matches, addInputArgs falls back to -i with the raw source. The order
 * matters because ffmpeg applies options placed before -i to that input.
 */
package com.velrevel.mediatoolbox.job;

import android.text.TextUtils;

import com.velrevel.mediatoolbox.tools.parser.HttpUrlParser;
import com.velrevel.mediatoolbox.tools.parser.RtmpParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class CommandBuilder {

    /**
     * Returns an empty list when the source matches neither parser, and addInputArgs takes that as
     * the signal to use the raw URL instead.
     */
    public static ArrayList<String> buildInputArgs(String source_url) {
        ArrayList<String> inputArgs = new ArrayList<>();
        // Http specific input headers
        HttpUrlParser httpParser = new HttpUrlParser();
        if (httpParser.isHttpUrl(source_url)) {
            Map<String, String> httpParams = httpParser.parseHttpParams(source_url);
            Iterator<Map.Entry<String, String>> its = httpParams.entrySet().iterator();
            while (its.hasNext()) {
                Map.Entry<String, String> param = its.next();
                // Each parsed parameter becomes its own -headers option; for example, key k with
                // value v adds -headers followed by "k: v".
                String headerValue = String.format("%s: %s",
                        param.getKey(), param.getValue());
                inputArgs.add("-headers");
                inputArgs.add(headerValue);
            }
            inputArgs.add("-i");
            // The input given after -i is extractLastToken's result, not the full source string
            // that carried the header parameters.
            inputArgs.add(httpParser.extractLastToken(source_url));

        }
        // rtmp specific input headers
        RtmpParser rtmpParser = new RtmpParser();
        if (rtmpParser.hasRtmpExtras(source_url)) {
            RtmpParser.RtmpParams rtmpParams = rtmpParser.parse(source_url);
            // Each RTMP option is added only when its parsed value is non-empty, so absent parts
            // produce no flag at all.
            if (!TextUtils.isEmpty(rtmpParams.app)) {
                inputArgs.add("-rtmp_app");
                inputArgs.add(rtmpParams.app);
            }
            if (!TextUtils.isEmpty(rtmpParams.playpath)) {
                inputArgs.add("-rtmp_playpath");
                inputArgs.add(rtmpParams.playpath);
            }
            if (!TextUtils.isEmpty(rtmpParams.swfUrl)) {
                inputArgs.add("-rtmp_swfurl");
                inputArgs.add(rtmpParams.swfUrl);
            }
            if (!TextUtils.isEmpty(rtmpParams.pageUrl)) {
                inputArgs.add("-rtmp_pageurl");
                inputArgs.add(rtmpParams.pageUrl);
            }
            inputArgs.add("-i");
            // firstToken from the parsed parameters becomes the input address.
            inputArgs.add(rtmpParams.firstToken);
        }
        return inputArgs;
    }

    public static void addInputArgs(String source_url, ArrayList<String> targetList) {
        ArrayList<String> inputArgs = CommandBuilder.buildInputArgs(source_url);
        // Input-specific options are copied in order; otherwise the source string is used
        // unchanged as a plain input.
        if (inputArgs.size() > 0) {
            for (int i = 0; i < inputArgs.size(); i++) {
                targetList.add(inputArgs.get(i));
            }
        } else {
            targetList.add("-i");
            targetList.add(source_url);
        }
    }

    /**
     * copy_video and copy_audio choose stream copy or re-encoding with libx264 and aac, but the
     * x264 and quality options are appended either way. Output is MPEG-TS written to target_url
     * with -listen 1 set for the output protocol.
     */
    public static String[] buildStreamArgs(String source_url, String target_url, boolean copy_video, boolean copy_audio) {
        String vcodec = copy_video ? "copy" : "libx264";
        String acodec = copy_audio ? "copy" : "aac";
        ArrayList<String> values = new ArrayList<>();
        values.add("-y");
        values.add("-hide_banner");
        values.add("-v");
        values.add("quiet");
        CommandBuilder.addInputArgs(source_url, values);
        values.add("-vcodec");
        values.add(vcodec);
        values.add("-vsync");
        values.add("1");
        values.add("-level");
        values.add("3.1");
        values.add("-qmax");
        values.add("22");
        values.add("-qmin");
        values.add("20");
        values.add("-x264opts");
        values.add("no-cabac:ref=2");
        values.add("-threads");
        values.add("0");
        values.add("-acodec");
        values.add(acodec);
        values.add("-async");
        values.add("1");
        values.add("-ab");
        values.add("192k");
        values.add("-ac");
        values.add("2");
        values.add("-bsf:a");
        values.add("aac_adtstoasc");
        values.add("-async");
        values.add("1");
        values.add("-listen");
        values.add("1");
        values.add("-f");
        values.add("mpegts");
        values.add(target_url);
        return values.toArray(new String[0]);
    }

    /**
     * Copies all streams into target_url without re-encoding; ffmpeg picks the container from the
     * target name.
     */
    public static String[] buildRemuxArgs(String source_url, String target_url) {
        ArrayList<String> values = new ArrayList<>();
        values.add("-y");
        values.add("-hide_banner");
        values.add("-v");
        values.add("quiet");
        CommandBuilder.addInputArgs(source_url, values);
        values.add("-c");
        values.add("copy");
        values.add("-vsync");
        values.add("1");
        values.add("-async");
        values.add("1");
        values.add(target_url);
        return values.toArray(new String[0]);
    }

    public static String[] buildSegmentArgs(String source_url, String target_url, int duration) {
        ArrayList<String> values = new ArrayList<>();

        values.add("-y");
        values.add("-hide_banner");
        values.add("-v");
        values.add("quiet");
        // Because -ss comes before the input, it seeks the input, here to its very start.
        values.add("-ss");
        values.add("00:00:00");
        CommandBuilder.addInputArgs(source_url, values);
        values.add("-t");
        // duration fills the minutes field, so 5 gives 00:05:00; values of 60 or more are not
        // carried into hours.
        values.add(String.format("00:%02d:00", duration));
        values.add("-c");
        values.add("copy");
        values.add("-vsync");
        values.add("1");
        values.add("-async");
        values.add("1");
        values.add(target_url);
        return values.toArray(new String[0]);
    }

    public static String[] buildScreenshotArgs(String source_url, String target_url, int second_sec) {
        ArrayList<String> values = new ArrayList<>();
        values.add("-y");
        values.add("-hide_banner");
        values.add("-v");
        values.add("quiet");
        values.add("-ss");
        // Splits seconds into hours, minutes and seconds; 3725 gives 3725/3600=1, 125/60=2,
        // 3725%60=5, so "01:02:05".
        values.add(String.format("%02d:%02d:%02d",
                second_sec / 3600, (second_sec % 3600) / 60, (second_sec % 60)));
        CommandBuilder.addInputArgs(source_url, values);
        values.add("-vframes");
        values.add("1");
        values.add("-q:v");
        values.add("2");
        values.add(target_url);
        return values.toArray(new String[0]);
    }

    /**
     * Has no -y and no output file, because ffprobe prints errors, format and streams as JSON to
     * its output.
     */
    public static String[] buildProbeArgs(String source_url) {
        ArrayList<String> values = new ArrayList<>();
        values.add("-hide_banner");
        values.add("-v");
        values.add("quiet");
        CommandBuilder.addInputArgs(source_url, values);
        values.add("-show_error");
        values.add("-show_format");
        values.add("-show_streams");
        values.add("-print_format");
        values.add("json");
        return values.toArray(new String[0]);
    }
}
