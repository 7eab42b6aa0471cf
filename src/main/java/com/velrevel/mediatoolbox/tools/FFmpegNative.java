/*
 * Common contract for running ffmpeg or ffprobe with a callback, stopping a run, and checking
 * whether a job remains.
 */
package com.velrevel.mediatoolbox.tools;

public interface FFmpegNative {

    void runFFmpeg(String[] cmd, FFmpegCallback handler);

    void stopFFmpeg();

    void runFFprobe(String[] cmd, FFmpegCallback handler);

    void nativeJobIsDone();

    void shutdown();

    boolean isNativeJobDone();
}
